/*
 * Robolectric tests for assorted app helpers: view-model keying in the loader manager,
 * DefaultViewModel clearing, a no-proxy selector, array insertion, emoji startup, and
 * ImageLoader's memory, disk and network paths. The image tests tell sources apart by bitmap
 * width, 1 pixel for the in-memory bitmap and 3 for PNGs made by png, and they find disk entries
 * at the path cacheFile builds from UrlHashes. The network test drives a loopback HttpServer, then
 * drains the loader's executor and the main looper before it asserts.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.emoji2.text.EmojiCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStore;

import app.image.task.EmojiInitTask;
import app.image.task.ImageLoadTask;
import app.image.task.ImageLoader;
import app.proxy.NoProxySelector;
import app.util.ArrayInserts;
import app.viewmodel.DefaultViewModel;
import app.viewmodel.LoaderManager;

import com.sun.net.httpserver.HttpServer;

import hashing.UrlHashes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /** A host whose lifecycle the loader manager never reads. */
    static class Host implements LifecycleOwner {
        @Override
        public Lifecycle getLifecycle() {
            // Throwing makes any lifecycle access fail the test instead of passing silently.
            throw new UnsupportedOperationException();
        }
    }

    @Test
    public void loaderManagerKeepsOneViewModelPerStore() {
        ViewModelStore store = new ViewModelStore();
        Host host = new Host();
        LoaderManager manager = new LoaderManager(host, () -> store);
        // The default key is the provider's fixed prefix plus the view-model's canonical class
        // name.
        String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:app.viewmodel.DefaultViewModel";
        assertEquals(Collections.singleton(key), store.keys());
        Object model = store.get(key);
        assertTrue(model instanceof DefaultViewModel);
        // A second manager over the same store must reuse the stored model, not replace it.
        new LoaderManager(host, () -> store);
        assertSame(model, store.get(key));
        // toString shows both identities as hex identity hash codes.
        assertEquals("LoaderManager{" + Integer.toHexString(System.identityHashCode(manager)) + " in Host{"
                + Integer.toHexString(System.identityHashCode(host)) + "}}", manager.toString());
    }

    @Test
    public void clearingTheViewModelNeedsAnEmptyStore() {
        ViewModelStore store = new ViewModelStore();
        DefaultViewModel model = new DefaultViewModel();
        store.put("k", model);
        store.clear();
        // Clearing a store whose model is empty goes through without complaint and leaves count at
        // 0.
        assertEquals(0, model.store.count);
        DefaultViewModel full = new DefaultViewModel();
        // Marking one slot as used makes the next clear throw IllegalStateException and leave the
        // count at 1.
        full.store.count = 1;
        full.store.values[0] = "x";
        store.put("k", full);
        try {
            store.clear();
            fail();
        } catch (IllegalStateException expected) {
            assertEquals(1, full.store.count);
        }
    }

    @Test
    public void noProxySelectorAlwaysGoesDirect() {
        // Any URI maps to a one-element list holding Proxy.NO_PROXY; null is rejected with an
        // exact message.
        assertEquals(Collections.singletonList(Proxy.NO_PROXY), NoProxySelector.INSTANCE.select(URI.create("http://127.0.0.1/")));
        try {
            NoProxySelector.INSTANCE.select(null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("uri must not be null", e.getMessage());
        }
    }

    @Test
    public void arrayInsertsInPlaceOrGrowKeepingTheComponentType() {
        int[] room = {1, 2, 3, 0};
        // room holds 3 used ints plus one spare slot, so inserting 9 at index 1 shifts 2 and 3
        // right in place and returns the same array.
        assertSame(room, ArrayInserts.insert(room, 3, 1, 9));
        assertArrayEquals(new int[] {1, 9, 2, 3}, room);
        // With no spare slot the result is a new array of length 8, and its new tail is filled
        // with zeros.
        assertArrayEquals(new int[] {1, 9, 2, 3, 4, 0, 0, 0}, ArrayInserts.insert(new int[] {1, 2, 3, 4}, 4, 1, 9));
        String[] grown = ArrayInserts.insert(new String[] {"a"}, 1, 0, "b");
        // A one-element String array also grows to 8, keeps String[] as its type and is padded
        // with null.
        assertArrayEquals(new String[] {"b", "a", null, null, null, null, null, null}, grown);
    }

    @Test
    public void emojiInitTaskStartsLoadingWhenConfigured() {
        // Configured for a manual load, as EmojiCompatInitializer does; the font loader is never answered.
        EmojiCompat.reset(new EmojiCompat.Config(callback -> { }) {
        }.setMetadataLoadStrategy(EmojiCompat.LOAD_STRATEGY_MANUAL));
        // Running the task triggers the load, and the state is expected to stay LOADING.
        new EmojiInitTask(1).run();
        assertEquals(EmojiCompat.LOAD_STATE_LOADING, EmojiCompat.get().getLoadState());
        // With no EmojiCompat configured, the task must return quietly rather than throw.
        EmojiCompat.reset((EmojiCompat) null);
        new EmojiInitTask(1).run();
        assertTrue(!EmojiCompat.isConfigured());
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 3x2 PNG, so a width of 3 marks images that came from disk or the network.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static File cacheFile(Context context, String url) {
        // Uses the external cache when storage is mounted or not removable, and the internal cache
        // otherwise; the test writes where it expects the loader to look.
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable() ? context.getExternalCacheDir() : null;
        return new File(dir != null ? dir : context.getCacheDir(), UrlHashes.hash(url));
    }

    private static Bitmap shown(ImageView view) {
        // Null when the view has no drawable, as after a failed load.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void imageComesFromTheMemoryOrDiskCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ImageLoader loader = new ImageLoader(context);
        LruCache<String, Bitmap> cache = loader.memoryCache;
        Bitmap inMemory = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        cache.put("http://127.0.0.1/m.png", inMemory);
        ImageView view = new ImageView(context);
        // The memory hit is asserted with no looper idling, so it must be shown synchronously.
        new ImageLoadTask(loader, "http://127.0.0.1/m.png").loadInto(view);
        assertSame(inMemory, shown(view));
        String url = "http://127.0.0.1/d.png";
        File file = cacheFile(context, url);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        // The disk hit is decoded, shown and put into the memory cache before loadInto returns.
        new ImageLoadTask(loader, url).loadInto(view);
        assertEquals(3, shown(view).getWidth());
        assertSame(shown(view), cache.get(url));
    }

    @Test
    public void imageIsDownloadedAndCachedOrLeftAloneOnFailure() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] png = png();
        server.createContext("/", exchange -> {
            // Only /ok.png gets the PNG; /missing gets a 404, and any other path a 200 with a body
            // that is not an image.
            byte[] body = exchange.getRequestURI().getPath().equals("/ok.png") ? png : "nope".getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            ImageLoader loader = new ImageLoader(context);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ImageView ok = new ImageView(context);
            ImageView missing = new ImageView(context);
            ImageView empty = new ImageView(context);
            new ImageLoadTask(loader, base + "/ok.png").loadInto(ok);
            new ImageLoadTask(loader, base + "/missing").loadInto(missing);
            // An empty URL is expected to leave its view untouched.
            new ImageLoadTask(loader, "").loadInto(empty);
            ExecutorService executor = loader.executor;
            // Shutting down and then waiting lets all three downloads finish; idling the main
            // looper afterwards runs the posts that set the bitmaps.
            executor.shutdown();
            assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, shown(ok).getWidth());
            assertSame(shown(ok), loader.memoryCache.get(base + "/ok.png"));
            // A successful download is also written to the disk cache file.
            assertTrue(cacheFile(context, base + "/ok.png").length() > 0);
            assertNull(shown(missing));
            assertNull(shown(empty));
        } finally {
            server.stop(0);
        }
    }
}
