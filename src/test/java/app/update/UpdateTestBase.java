/*
 * Sets up each update test: a Robolectric app with its update preferences and cache folder, a
 * local release server on a temporary folder, and two update hosts on that server. Subclasses
 * build releases with release or apk, which put a real APK from the aapt tool and a properties
 * sidecar in the served folder. They then launch MainActivity, drive the paused main looper with
 * await until a dialog or state appears, and count server requests. UpdateConfig.hosts and
 * UpdateConfig.managers are static and shared by every test, so startServer resets them and
 * stopServer puts the hosts back and cancels any managers still registered.
 */
package app.update;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ads.updates.UpdateFileProvider;
import com.wellelor.lang.xqc.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import updateserver.UpdateServer;

/** The update server stand-in on a release folder, with test APKs built by Debian's aapt, and MainActivity as the start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class UpdateTestBase {
    static final String PKG = "com.wellelor.lang.xqc";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Context app;
    SharedPreferences prefs;
    File releases, updates;
    UpdateServer server;
    /**
     * Read when the instance is built, before startServer replaces the hosts, so stopServer can
     * restore the hosts that were in place before the test.
     */
    final String[] startHosts = UpdateConfig.hosts;

    @Before public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Preferences are looked up by name, so a different name would open a separate file.
        prefs = app.getSharedPreferences("ads_app_update", Context.MODE_PRIVATE);
        // Only the path is built here; the folder itself is not created.
        updates = new File(app.getCacheDir(), "app_updates");
        // A device creates the app's providers when its process starts, Robolectric only on first use: created
        // here, FileProvider drops the roots that it cached for an earlier test's data directory.
        Robolectric.buildContentProvider(UpdateFileProvider.class).create(app.getPackageManager().resolveContentProvider(PKG + ".app_updates", 0));
        releases = tmp.newFolder("releases");
        server = UpdateServer.start(releases.toPath());
        // Default hosts /a and /b on the local server; a test can call hosts again to point them
        // at other paths.
        hosts("/a", "/b");
        // managers is static, so without this, entries for an earlier test's activities would
        // still be found by manager().
        UpdateConfig.managers.clear();
        // Every test starts with the install permission denied in the shadow package manager.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @After public void stopServer() {
        // Sets cancelled on every manager still registered before the server goes away.
        for (UpdateManager m : UpdateConfig.managers.values()) m.cancelled = true;
        server.stop();
        UpdateConfig.hosts = startHosts;
    }

    void hosts(String a, String b) {
        // Both hosts share the server's base URL and differ only in path: hosts("/a", "/b") gives
        // baseUrl + "/a" and baseUrl + "/b".
        UpdateConfig.hosts = new String[] {server.baseUrl() + a, server.baseUrl() + b};
    }

    /** A release NAME.apk of the app's package with its sidecar (version_name 1.CODE and the given lines). */
    File release(String name, long versionCode, int padding, String... sidecar) throws Exception {
        File apk = apk(new File(releases, name + ".apk"), PKG, versionCode, padding);
        // The sidecar sits next to the APK as NAME.apk.properties; for versionCode 7 it starts
        // with version_code=7 and version_name=1.7, then has one line per sidecar argument, and
        // ends with a newline.
        Files.write(new File(releases, name + ".apk.properties").toPath(), ("version_code=" + versionCode + "\nversion_name=1." + versionCode
                + "\n" + String.join("\n", sidecar) + "\n").getBytes(StandardCharsets.UTF_8));
        return apk;
    }

    /** A real APK with that package and versionCode, padded with an incompressible asset. */
    File apk(File out, String pkg, long versionCode, int padding) throws Exception {
        // Each build gets its own temporary work folder, so the relative paths given to aapt
        // resolve there.
        File work = tmp.newFolder(), assets = new File(work, "assets");
        assets.mkdir();
        out.getParentFile().mkdirs();
        Files.write(new File(work, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionCode=\"" + versionCode + "\"/>").getBytes(StandardCharsets.UTF_8));
        byte[] pad = new byte[padding];
        // Seeding Random with versionCode makes the padding the same for a given versionCode and
        // different between versions.
        new Random(versionCode).nextBytes(pad);
        Files.write(new File(assets, "pad.bin").toPath(), pad);
        // -0 bin stores files ending in bin uncompressed, so the APK grows by about padding bytes;
        // -I links against the framework resources at that path so the android: attributes
        // resolve.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-A", "assets", "-0", "bin", "-F", out.getAbsolutePath()).directory(work).redirectErrorStream(true).start();
        // All output is read before waitFor so a full pipe cannot block aapt; stderr is merged in,
        // so the exception message carries aapt's errors.
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("aapt: " + log);
        return out;
    }

    ActivityController<MainActivity> launch() {
        // setup() drives the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static UpdateManager manager(ActivityController<MainActivity> c) {
        // Looks up the manager by the activity instance itself.
        return UpdateConfig.managers.get(c.get());
    }

    /** Runs the main looper until the condition holds (10 s at most), then once more. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, with a check every 5 ms. The looper is paused, so
        // posted main-thread work runs only when it is idled before each check.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                // The extra idle runs tasks posted by the step that made the condition true, so
                // callers also see its follow-up effects.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // fail throws an AssertionError, so a timeout ends the test.
        fail("timed out waiting for " + what);
    }

    /** The top dialog if it is a showing UpdateDialog. */
    static UpdateDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is of another type or no longer showing; earlier dialogs are
        // never looked at.
        return d instanceof UpdateDialog && d.isShowing() ? (UpdateDialog) d : null;
    }

    static UpdateDialog awaitDialog(String title) throws InterruptedException {
        // The title must match exactly; dialog() is called a second time only when the first call
        // returned non-null.
        await(title, () -> dialog() != null && dialog().titleView.getText().toString().equals(title));
        return dialog();
    }

    long requests(String part) {
        // Counts every recorded request whose text contains part anywhere, not only at the start.
        return server.requests().stream().filter(r -> r.contains(part)).count();
    }
}
