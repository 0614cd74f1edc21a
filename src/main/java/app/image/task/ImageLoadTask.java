package app.image.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import dispatch.PostedTask;

import hashing.UrlHashes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;

public final class ImageLoadTask implements Runnable {
    public ImageView imageView;
    public HttpURLConnection connection;
    public InputStream inputStream;
    public FileOutputStream outputStream;
    public final ImageLoader loader;
    public final String url;

    public ImageLoadTask(ImageLoader loader2, String str) {
        loader = loader2;
        url = str;
    }

    public final void loadInto(ImageView imageView2) {
        LruCache memoryCache = (LruCache) loader.memoryCache;
        imageView = imageView2;
        String s = url;
        if (!TextUtils.isEmpty(s)) {
            Bitmap bitmap_1 = (Bitmap) memoryCache.get(s);
            if (bitmap_1 != null) {
                imageView2.setImageBitmap(bitmap_1);
            } else {
                Bitmap bitmap = null;
                if (ImageLoader.contextRef == null || ImageLoader.contextRef.get() == null) {
                } else {
                    Context context = (Context) ImageLoader.contextRef.get();
                    File cacheDir = "mounted".equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable() ? context.getExternalCacheDir() : null;
                    if (cacheDir == null) {
                        cacheDir = context.getCacheDir();
                    }
                    File file = new File(cacheDir, UrlHashes.hash(s));
                    if (file.exists() && file.length() > 0L) {
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    }
                }
                if (bitmap != null) {
                    imageView2.setImageBitmap(bitmap);
                    memoryCache.put(s, bitmap);
                } else {
                    ((ExecutorService) loader.executor).submit(this);
                }
            }
        }
    }

    @Override
    public final void run() {
        ImageLoader loader = this.loader;
        String url = this.url;
        try {
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(10000);
                if (connection.getResponseCode() == 200) {
                    inputStream = connection.getInputStream();
                    Bitmap decodeStream = BitmapFactory.decodeStream(inputStream);
                    Handler handler = (Handler) loader.handler;
                    handler.post(new PostedTask(this, decodeStream, 5, false));
                    ((LruCache) loader.memoryCache).put(url, decodeStream);
                    if (ImageLoader.contextRef != null && ImageLoader.contextRef.get() != null) {
                        Context context = (Context) ImageLoader.contextRef.get();
                        File externalCacheDir = "mounted".equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable() ? context.getExternalCacheDir() : null;
                        if (externalCacheDir == null) {
                            externalCacheDir = context.getCacheDir();
                        }
                        File file = new File(externalCacheDir, UrlHashes.hash(url));
                        outputStream = new FileOutputStream(file);
                        decodeStream.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    }
                } else {
                    ((Handler) loader.handler).post(new EmojiInitTask(0));
                }
            } catch (Exception e) {
                ((Handler) loader.handler).post(new EmojiInitTask(0));
            }
        } finally {
            try {
                InputStream inputStream2 = this.inputStream;
                if (inputStream2 != null) {
                    inputStream2.close();
                }
                FileOutputStream fileOutputStream2 = this.outputStream;
                if (fileOutputStream2 != null) {
                    fileOutputStream2.close();
                }
                HttpURLConnection httpURLConnection2 = this.connection;
                if (httpURLConnection2 != null) {
                    httpURLConnection2.disconnect();
                }
            } catch (Exception unused2) {
            }
        }
    }
}
