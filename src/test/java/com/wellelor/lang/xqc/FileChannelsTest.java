/*
 * Robolectric tests that drive MainActivity's text-file picker and external-client share channels
 * the way the Dart side would. send turns key/value pairs into a MethodCall and records the reply
 * in a one-element holder. call does the same, then idles the main looper so that replies posted
 * there arrive before it returns. pick adds the picker round trip: it checks the started
 * OPEN_DOCUMENT request, delivers the activity result, waits for the handler's executor and idles
 * the looper again. handler and cacheFile set up other apps that resolve VIEW, and files in the
 * cache directory, for the share tests.
 */
package com.wellelor.lang.xqc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.core.content.FileProvider;

import app.channel.FilePickerChannelHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** The text-file picker and external-client share channels. */
@RunWith(RobolectricTestRunner.class)
public class FileChannelsTest {
    static final String SHARE = "com.wellelor.lang.xqc/external_client_share";
    static final String PICKER = "com.wellelor.lang.xqc/text_file_picker";
    MainActivity activity;
    ShadowActivity screen;
    ShadowPackageManager packages;

    @Before
    public void start() {
        // A device creates the app's providers when its process starts, Robolectric only on first use: created
        // here, FileProvider drops the roots that it cached for an earlier test's data directory.
        Robolectric.buildContentProvider(ExternalClientFileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("com.wellelor.lang.xqc.external_share_provider", 0));
        // setup() runs the activity through create, start and resume, so the Flutter engine and
        // its channel handlers exist before any call is sent.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = shadowOf(activity);
        // This shadow is what handler writes resolve entries into, so apps added in one test exist
        // only for that test's activity.
        packages = shadowOf(activity.getPackageManager());
    }

    /** Calls a method from the Dart side; the holder gets the value, "ERROR:code" or "NOT_IMPLEMENTED". */
    Object[] send(String channel, String method, Object... keyValues) {
        // keyValues alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException
        // at the last key. With no pairs the handler gets an empty map, not null, so a missing key
        // reads as an absent entry.
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put((String) keyValues[i], keyValues[i + 1]);
        }
        // The holder keeps NO_ANSWER until a Result method runs, so a caller can read it later.
        // pick relies on this, because its reply only comes after an activity result and the
        // executor.
        Object[] answer = {"NO_ANSWER"};
        activity.getFlutterEngine().getDartExecutor().call(channel, new MethodCall(method, args), new MethodChannel.Result() {
            public void success(Object result) {
                answer[0] = result;
            }

            public void error(String code, String message, Object details) {
                // Only the error code is kept and the message is dropped, so the tests compare
                // strings such as "ERROR:BAD_ARGS".
                answer[0] = "ERROR:" + code;
            }

            public void notImplemented() {
                answer[0] = "NOT_IMPLEMENTED";
            }
        });
        return answer;
    }

    Object call(String channel, String method, Object... keyValues) {
        Object[] answer = send(channel, method, keyValues);
        // Only the main looper is idled, so this is enough just for replies that need no activity
        // result and no background work; pick handles those.
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    /** Another app handling VIEW of the given URL. */
    void handler(String url, String packageName) {
        // The resolve entry is registered for one exact intent (VIEW of the URL with the DEFAULT
        // category), so it only answers queries built the same way.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_DEFAULT), info);
    }

    File cacheFile(String name, String text) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** A picked document is read on the executor and answered on the main thread. */
    Object pick(int resultCode, Uri uri, long maxBytes) throws Exception {
        Object[] answer = send(PICKER, "pickTextFile", "maxBytes", maxBytes);
        // This pops the started request, so every pick must consume exactly the one picker launch
        // it caused.
        ShadowActivity.IntentForResult started = screen.getNextStartedActivityForResult();
        assertEquals(FilePickerChannelHandler.REQUEST_CODE, started.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals(Arrays.asList("text/*", "application/json", "application/yaml", "application/x-yaml", "application/octet-stream"),
                Arrays.asList(started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        assertEquals("ERROR:ALREADY_ACTIVE", call(PICKER, "pickTextFile", "maxBytes", 5));
        // A null uri stands for a pick with no data intent, as when the user cancels.
        activity.onActivityResult(FilePickerChannelHandler.REQUEST_CODE, resultCode, uri == null ? null : new Intent().setData(uri));
        // Waiting on an empty task submitted after the read lets the read reach its answer, and
        // the answer is then delivered by idling the main looper.
        activity.filePickerHandler.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void pickTextFileReadsThePickedDocument() throws Exception {
        Uri picked = Uri.parse("content://docs/a.txt");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("abc".getBytes("UTF-8")));
        // The cap of 3 equals the three bytes of "abc", so content exactly at the cap is accepted
        // and comes back under the map's bytes key.
        assertArrayEquals("abc".getBytes("UTF-8"), (byte[]) ((Map) pick(Activity.RESULT_OK, picked, 3)).get("bytes"));
    }

    @Test
    public void pickTextFileRefusesBadCapsLargeOrUnreadableFilesAndAbsentPickers() throws Exception {
        // A missing cap and a zero cap are both refused as BAD_ARGS, answered without any activity
        // result.
        assertEquals("ERROR:BAD_ARGS", call(PICKER, "pickTextFile"));
        assertEquals("ERROR:BAD_ARGS", call(PICKER, "pickTextFile", "maxBytes", 0));
        Uri big = Uri.parse("content://docs/big.txt");
        // 40,000 bytes against a cap of 20,000; unlike the next case, this URI is not served by
        // the app's own provider.
        shadowOf(activity.getContentResolver()).registerInputStream(big, new ByteArrayInputStream(new byte[40_000]));
        assertEquals("too_large", ((Map) pick(Activity.RESULT_OK, big, 20_000)).get("error"));
        // A file shared by the app's own provider, whose reported size is over the cap.
        File sized = cacheFile("sized.txt", "12345");
        Uri shared = FileProvider.getUriForFile(activity, "com.wellelor.lang.xqc.external_share_provider", sized);
        assertEquals("too_large", ((Map) pick(Activity.RESULT_OK, shared, 4)).get("error"));
        // No stream is registered for this authority, so opening it fails. The call still
        // succeeds, with a map whose error is read_failed rather than a channel error.
        assertEquals("read_failed", ((Map) pick(Activity.RESULT_OK, Uri.parse("content://nowhere/x"), 10)).get("error"));
        // A cancelled pick answers success with null, not an error.
        assertNull(pick(Activity.RESULT_CANCELED, null, 10));
        // From here, starting an activity that nothing resolves throws as on a device, so the
        // picker launch fails and the call answers NO_PICKER.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("ERROR:NO_PICKER", call(PICKER, "pickTextFile", "maxBytes", 10));
        // The refused launch freed the slot.
        assertEquals("ERROR:NO_PICKER", call(PICKER, "pickTextFile", "maxBytes", 10));
    }

    @Test
    public void hasExternalHandlerFindsOtherAppsOnly() {
        String url = "clash://install-config?url=x";
        // An empty probe list and a URL that no app handles both answer false.
        assertEquals(false, call(SHARE, "hasExternalHandler", "probeUrls", Arrays.asList()));
        assertEquals(false, call(SHARE, "hasExternalHandler", "probeUrls", Arrays.asList(url)));
        handler(url, activity.getPackageName());
        // A handler inside the app's own package does not count as external.
        assertEquals(false, call(SHARE, "hasExternalHandler", "probeUrls", Arrays.asList(url)));
        handler(url, "com.example.a");
        // A blank string and a non-string entry in the list do not make the call fail, and the
        // real handler still makes the answer true.
        assertEquals(true, call(SHARE, "hasExternalHandler", "probeUrls", Arrays.asList(url, " ", 7)));
    }

    @Test
    public void launchUrlInPackagesOpensTheUrlInTheGivenPackage() {
        String url = "clash://install-config?url=x";
        // Packages are tried in order: "bad" is passed over, and the first package that takes the
        // launch gets a VIEW of the URL restricted to it.
        assertEquals(true, call(SHARE, "launchUrlInPackages", "url", url, "packageNames", Arrays.asList("bad", "com.example.a")));
        Intent started = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("com.example.a", started.getPackage());
        assertEquals(Uri.parse(url), started.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // An https URL, a list holding only "bad", and a blank URL all answer false without
        // starting anything.
        assertEquals(false, call(SHARE, "launchUrlInPackages", "url", "https://x", "packageNames", Arrays.asList("com.example.a")));
        assertEquals(false, call(SHARE, "launchUrlInPackages", "url", url, "packageNames", Arrays.asList("bad")));
        assertEquals(false, call(SHARE, "launchUrlInPackages", "url", " ", "packageNames", Arrays.asList("com.example.a")));
        // With activity checks on, com.example.a has no installed activity, so the start fails and
        // the call answers false instead of throwing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(false, call(SHARE, "launchUrlInPackages", "url", url, "packageNames", Arrays.asList("com.example.a")));
        assertNull(screen.getNextStartedActivity());
    }

    @Test
    public void shareFileToTargetSendsTextThenTheSharedFile() throws Exception {
        String path = cacheFile("f.txt", "x").getPath();
        // Short content is sent as SEND text/plain with EXTRA_TEXT. With no title given, a fixed
        // default subject is used.
        assertEquals(true, call(SHARE, "shareFileToTarget", "filePath", path, "content", "x", "packageNames", Arrays.asList("com.example.a")));
        Intent text = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        assertEquals("com.example.a", text.getPackage());
        assertEquals("x", text.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("\u514d\u8d39\u8282\u70b9\u4ed3", text.getStringExtra(Intent.EXTRA_SUBJECT));

        // 512 × 1024 + 1 = 524,289 characters, one over 512 KiB. Content this large is sent as the
        // file itself, with the given title as subject, instead of as text.
        char[] large = new char[512 * 1024 + 1];
        Arrays.fill(large, 'y');
        assertEquals(true, call(SHARE, "shareFileToTarget", "filePath", path, "content", new String(large), "title", "T", "packageNames", Arrays.asList("com.example.a")));
        Intent stream = screen.getNextStartedActivity();
        Uri shared = Uri.parse("content://com.wellelor.lang.xqc.external_share_provider/cache/f.txt");
        assertEquals(Intent.ACTION_SEND, stream.getAction());
        assertEquals(shared, stream.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("T", stream.getStringExtra(Intent.EXTRA_SUBJECT));
        // The receiver can read the content URI only through this grant and the clip data checked
        // on the next line, which carries the same URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, stream.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals(shared, stream.getClipData().getItemAt(0).getUri());

        // Targets also come from the handlers of clash-family probe URLs; preferView tries VIEW first.
        handler("clash://x", "com.example.b");
        // No packageNames are given here, so the only target is com.example.b, found as the
        // handler of the probe URL. VIEW then carries the shared URI typed text/plain.
        assertEquals(true, call(SHARE, "shareFileToTarget", "filePath", path, "content", "x", "preferView", true, "probeUrls", Arrays.asList("clash://x")));
        Intent view = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.example.b", view.getPackage());
        assertEquals(shared, view.getData());
        assertEquals("text/plain", view.getType());

        File outside = new File(activity.getFilesDir(), "f.txt");
        Files.write(outside.toPath(), new byte[] {1});
        // A file under files/ rather than cache/ is refused, and so is a path that climbs from the
        // cache file to it with "..".
        assertEquals(false, call(SHARE, "shareFileToTarget", "filePath", outside.getPath(), "content", "x", "packageNames", Arrays.asList("com.example.a")));
        assertEquals(false, call(SHARE, "shareFileToTarget", "filePath", path + "/../../files/f.txt", "content", "x", "packageNames", Arrays.asList("com.example.a")));
        assertEquals(false, call(SHARE, "shareFileToTarget", "filePath", path, "content", "x", "packageNames", Arrays.asList("bad")));
        // A missing content argument is refused even with a valid file and package.
        assertEquals(false, call(SHARE, "shareFileToTarget", "filePath", path, "packageNames", Arrays.asList("com.example.a")));
        // None of the refused calls above started an activity.
        assertNull(screen.getNextStartedActivity());
    }

    @Test
    public void launchPackageStartsAnInstalledLauncher() {
        ComponentName main = new ComponentName("com.example.a", "com.example.a.Main");
        // The activity and its MAIN/LAUNCHER filter are what the package's launch intent is
        // resolved from.
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        // com.example.none has no launcher activity, so it is skipped; the first package that has
        // one is started by its exact component.
        assertEquals(true, call(SHARE, "launchPackage", "packageNames", Arrays.asList("com.example.none", "com.example.a")));
        Intent started = screen.getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
        // Answers false both when no listed package has a launcher and when the list is empty.
        assertEquals(false, call(SHARE, "launchPackage", "packageNames", Arrays.asList("com.example.none")));
        assertEquals(false, call(SHARE, "launchPackage", "packageNames", Arrays.asList()));
    }
}
