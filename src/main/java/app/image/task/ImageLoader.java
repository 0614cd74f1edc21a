/*
 * Each construction replaces the static context reference for every loader. Only the application
 * context is kept, and it is held weakly.
 */
package app.image.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The state that {@link ImageLoadTask} reads: the application context for the disk cache, a
 * memory cache of bitmaps (an eighth of the heap, counted in KB), the download threads and the
 * main-thread handler that delivers the bitmaps.
 */
public final class ImageLoader {
    public static WeakReference<Context> contextRef;
    public final LruCache<String, Bitmap> memoryCache;
    public final ExecutorService executor = Executors.newFixedThreadPool(3);
    public final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        contextRef = new WeakReference<>(context.getApplicationContext());
        // The budget and sizeOf both count in KB, so they match. A 256 MB heap gives 262,144 / 8 =
        // 32,768 KB, and past that the least recently used bitmaps are evicted.
        memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Integer division counts a bitmap under 1 KB as 0.
                return value.getByteCount() / 1024;
            }
        };
    }
}
