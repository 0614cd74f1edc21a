/*
 * Loads a bitmap for one URL into an ImageView through three tiers: the loader's in-memory
 * LruCache, a cache-directory file named by UrlHashes.hash of the URL, then an HTTP download.
 * loadInto runs both cache lookups on the calling thread and, on a double miss, submits this task
 * to loader.executor. run then downloads, posts the result to loader.handler and fills both
 * caches.
 */
package app.image.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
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

public final class ImageLoadTask implements Runnable {
    public ImageView imageView;
    /**
     * Held as fields, not locals, so the finally block in run can close whichever of them were
     * opened.
     */
    public HttpURLConnection connection;
    public InputStream inputStream;
    public FileOutputStream outputStream;
    public final ImageLoader loader;
    public final String url;

    public ImageLoadTask(ImageLoader loader, String url) {
        this.loader = loader;
        this.url = url;
    }

    public final void loadInto(ImageView imageView) {
        LruCache<String, Bitmap> memoryCache = loader.memoryCache;
        this.imageView = imageView;
        // TextUtils.isEmpty is true for both null and an empty string, so either leaves the view
        // unchanged and starts no download.
        if (!TextUtils.isEmpty(url)) {
            Bitmap cachedBitmap = memoryCache.get(url);
            if (cachedBitmap != null) {
                imageView.setImageBitmap(cachedBitmap);
            } else {
                Bitmap bitmap = null;
                // The disk tier is skipped when ImageLoader.contextRef is null or yields null;
                // bitmap stays null and the task falls through to a download.
                if (ImageLoader.contextRef != null && ImageLoader.contextRef.get() != null) {
                    Context context = ImageLoader.contextRef.get();
                    // The external cache is chosen when storage is mounted or not removable;
                    // getExternalCacheDir can still return null, hence the internal fallback.
                    File cacheDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable() ? context.getExternalCacheDir() : null;
                    if (cacheDir == null) {
                        cacheDir = context.getCacheDir();
                    }
                    File file = new File(cacheDir, UrlHashes.hash(url));
                    // A zero-length file counts as a miss, so an empty cache file leads to a
                    // download rather than a decode.
                    if (file.exists() && file.length() > 0L) {
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    }
                }
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    // A disk hit is copied into memory so the next loadInto for this URL stops at
                    // the first lookup.
                    memoryCache.put(url, bitmap);
                } else {
                    // run performs the fetch on the executor; this object carries the view and URL
                    // there.
                    loader.executor.submit(this);
                }
            }
        }
    }

    @Override
    public final void run() {
        try {
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                // Connecting may take up to 2000 ms and each read up to 10000 ms before an
                // exception, which the catch below turns into an empty post.
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(10000);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    // The bitmap is posted before the caches are written, so the PNG encode and
                    // file write do not delay the post.
                    loader.handler.post(new PostedTask(this, bitmap, 5, false));
                    loader.memoryCache.put(url, bitmap);
                    if (ImageLoader.contextRef != null && ImageLoader.contextRef.get() != null) {
                        Context context = ImageLoader.contextRef.get();
                        File externalCacheDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable() ? context.getExternalCacheDir() : null;
                        if (externalCacheDir == null) {
                            externalCacheDir = context.getCacheDir();
                        }
                        File file = new File(externalCacheDir, UrlHashes.hash(url));
                        outputStream = new FileOutputStream(file);
                        // Saved as PNG under the same hashed name loadInto reads, so a later call
                        // can hit the disk tier; PNG ignores the quality value of 100.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    }
                } else {
                    // Any code other than 200 ends here; EmojiInitTask with kind 0 does nothing,
                    // so the view keeps its current image.
                    loader.handler.post(new EmojiInitTask(0));
                }
            } catch (Exception e) {
                loader.handler.post(new EmojiInitTask(0));
            }
        } finally {
            // Runs after success or failure alike; an exception from one close skips the later
            // ones and is swallowed.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
