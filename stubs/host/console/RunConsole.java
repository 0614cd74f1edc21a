// The run console: stands in for the Flutter (Dart) side and the device. It starts MainActivity under Robolectric as
// the app starts (BaseActivity -> engine stand-in -> plugin registrant -> configureFlutterEngine), then reads lines
// from standard input and plays the Dart side, the user and the device:
//   CHANNEL METHOD [JSON-ARGS]   sends a MethodCall on that channel and prints the reply when it comes
//   press TEXT                   clicks the button (or view) showing TEXT in the top dialog or the top activity
//   pause | resume               the top activity's lifecycle (MainActivity's resume runs the automatic update check)
//   result CODE RESULT [URI]     delivers an activity result to the top activity (as a picker or installer would)
//   view TYPE ID [JSON]          creates a platform view through the factory registered for TYPE, as Flutter would
//   app PKG [view:SCHEME]... [send:MIME]... [launcher]   installs another app with those intent filters
//   file NAME TEXT               writes TEXT to NAME in the app's cache dir and prints its path
//   allow-install                what the settings screen grants: the app may request package installs
// It prints every call that Java invokes on a channel, and after each line what is on screen. The main looper's clock
// follows real time; starts are checked against the installed apps (the system's document picker, settings screen
// and package installer are installed at start).
package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.wellelor.lang.xqc.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RunConsole {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int toastsSeen;
    private Dialog lastDialog;
    private int pendingReplies;
    private long clock = System.nanoTime();
    private final Map<String, View> views = new LinkedHashMap<>();

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = new JUnitCore().run(RunConsole.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        keystore.DeviceKeyStoreProvider.install();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        IntentFilter picker = filter(Intent.ACTION_OPEN_DOCUMENT, Intent.CATEGORY_OPENABLE);
        picker.addDataType("*/*");
        install("com.android.documentsui", picker);
        IntentFilter settings = filter("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
        settings.addDataScheme("package");
        install("com.android.settings", settings);
        IntentFilter installer = filter(Intent.ACTION_VIEW);
        installer.addDataScheme("content");
        installer.addDataType("application/vnd.android.package-archive");
        install("com.android.packageinstaller", installer);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        stack.add(main);
        DartExecutor dart = main.get().getFlutterEngine().getDartExecutor();
        dart.listener = s -> System.out.println("  event " + s);
        System.out.println("started " + main.get().getComponentName().flattenToShortString());
        screen();
        BufferedReader in = new BufferedReader(new InputStreamReader(new java.io.FileInputStream(java.io.FileDescriptor.in), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(line, main, dart);
            } catch (Exception e) {
                System.out.println("  failed: " + e);
            }
            screen();
        }
    }

    private void run(String line, ActivityController<MainActivity> main, DartExecutor dart) throws Exception {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "pause":
                current().pause();
                break;
            case "resume":
                current().resume();
                break;
            case "press":
                press(line.substring(5).trim());
                break;
            case "result":
                Intent data = words.length > 2 && words[2].split("\\s+", 2).length > 1
                        ? new Intent().setData(Uri.parse(words[2].split("\\s+", 2)[1])) : null;
                int waiting = pendingReplies;
                shadowOf(top()).callOnActivityResult(Integer.parseInt(words[1]),
                        Integer.parseInt(words[2].split("\\s+")[0]), data);
                // Waits for the reply that the result answers, if a call is waiting for one.
                await(() -> waiting == 0 || pendingReplies < waiting);
                break;
            case "view":
                PlatformViewFactory factory = main.get().getFlutterEngine().getPlatformViewRegistry().getFactory(words[1]);
                if (factory == null) {
                    System.out.println("  no view factory for type " + words[1]);
                    return;
                }
                String[] idAndParams = words.length > 2 ? words[2].split("\\s+", 2) : new String[]{"0"};
                // The Dart side sends the creation params encoded with the factory's create-args codec.
                Object params = idAndParams.length > 1 ? factory.getCreateArgsCodec().decodeMessage(
                        ByteBuffer.wrap(idAndParams[1].getBytes(StandardCharsets.UTF_8))) : null;
                View view = factory.create(top(), Integer.parseInt(idAndParams[0]), params).getView();
                ((ViewGroup) top().findViewById(android.R.id.content)).addView(view);
                views.put(words[1] + "#" + idAndParams[0], view);
                break;
            case "app":
                List<IntentFilter> filters = new ArrayList<>();
                for (String spec : line.split("\\s+")) {
                    if (spec.startsWith("view:")) {
                        filters.add(filter(Intent.ACTION_VIEW, Intent.CATEGORY_BROWSABLE));
                        filters.get(filters.size() - 1).addDataScheme(spec.substring(5));
                    } else if (spec.startsWith("send:")) {
                        filters.add(filter(Intent.ACTION_SEND));
                        filters.get(filters.size() - 1).addDataType(spec.substring(5));
                    } else if (spec.equals("launcher")) {
                        filters.add(filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
                    }
                }
                install(words[1], filters.toArray(new IntentFilter[0]));
                System.out.println("  installed " + words[1] + " with " + filters.size() + " intent filters");
                break;
            case "file":
                File file = new File(top().getCacheDir(), words[1]);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), (words.length > 2 ? words[2] : "").getBytes(StandardCharsets.UTF_8));
                System.out.println("  wrote " + file.getAbsolutePath());
                break;
            case "allow-install":
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
                break;
            default:
                if (words.length < 2) {
                    System.out.println("  usage: CHANNEL METHOD [JSON-ARGS] | press TEXT | pause | resume | result CODE RESULT [URI]"
                            + " | view TYPE ID [JSON] | app PKG [view:SCHEME]... [send:MIME]... [launcher] | file NAME TEXT"
                            + " | allow-install");
                    return;
                }
                Object args = words.length > 2 ? plain(new JSONTokener(words[2]).nextValue()) : null;
                String call = words[0] + " " + words[1];
                boolean[] answered = new boolean[2];
                dart.call(words[0], new MethodCall(words[1], args), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply("success " + show(result));
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        reply("error " + code + ": " + message + (details == null ? "" : " " + details));
                    }

                    @Override
                    public void notImplemented() {
                        reply("notImplemented");
                    }

                    private void reply(String text) {
                        answered[0] = true;
                        pendingReplies -= answered[1] ? 1 : 0;
                        System.out.println("  reply " + (answered[1] ? "to " + call + ": " : "") + text);
                    }
                });
                // Waits for the reply unless the call opened another screen (a picker waits for the user).
                await(() -> answered[0]);
                if (!answered[0]) {
                    answered[1] = true;
                    pendingReplies++;
                    System.out.println("  reply pending");
                }
        }
        idle();
    }

    /** JSON values as the Flutter codec hands them to Java: Maps, Lists, numbers, strings, booleans, null. */
    private static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new TreeMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** A reply's value as printed: a byte[] (the picker's {bytes=...}) as its length and UTF-8 text. */
    private static String show(Object value) {
        if (value instanceof byte[]) {
            return "byte[" + ((byte[]) value).length + "] \"" + new String((byte[]) value, StandardCharsets.UTF_8) + "\"";
        } else if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream().map(e -> e.getKey() + "=" + show(e.getValue()))
                    .collect(Collectors.joining(", ", "{", "}"));
        }
        return String.valueOf(value);
    }

    /** An intent filter with the default category, as an app declares one for implicit starts. */
    private static IntentFilter filter(String action, String... categories) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Arrays.stream(categories).forEach(filter::addCategory);
        return filter;
    }

    /** Installs another app in the package manager: one activity PKG.Main holding the filters. */
    private static void install(String packageName, IntentFilter... filters) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(activity);
        for (IntentFilter filter : filters) {
            packages.addIntentFilterForActivity(activity, filter);
        }
    }

    /** Idles the main looper until done, for up to 30 s, unless another screen opened (it waits for the user). */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean() && System.currentTimeMillis() < end
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; ) {
            idle();
        }
    }

    /** Runs what is due on the main looper, its clock moved on by the real time passed since the last idle. */
    private void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
            clock = now;
            Thread.sleep(20);
        }
    }

    private ActivityController<? extends Activity> current() {
        while (stack.size() > 1 && stack.get(stack.size() - 1).get().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
        }
        return stack.get(stack.size() - 1);
    }

    private Activity top() {
        return current().get();
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private void press(String text) throws InterruptedException {
        Dialog d = dialog();
        View target = find(d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView(), text);
        if (target == null) {
            System.out.println("  nothing shows \"" + text + "\"");
        } else {
            target.performClick();
        }
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void texts(View v, List<String> texts, List<String> buttons) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            (v instanceof Button ? buttons : texts).add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), texts, buttons);
            }
        }
    }

    /** Prints the activities started since the last line (starting the app's own), new toasts, the top dialog or screen. */
    private void screen() throws InterruptedException {
        idle();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("  started " + describe(started));
            if (started.getComponent() != null
                    && started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                try {
                    Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                    stack.add(Robolectric.buildActivity(cls, started).setup());
                    idle();
                } catch (ClassNotFoundException e) {
                    System.out.println("  no such activity");
                }
            }
        }
        if (toastsSeen < ShadowToast.shownToastCount()) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        Dialog d = dialog();
        if (d != null) {
            List<String> texts = new ArrayList<>();
            List<String> buttons = new ArrayList<>();
            texts(d.getWindow().getDecorView(), texts, buttons);
            System.out.println("  dialog " + texts + " buttons " + buttons + (d.isShowing() && d == lastDialog ? "" : " (new)"));
        } else if (lastDialog != null) {
            System.out.println("  no dialog");
        }
        lastDialog = d;
        Activity top = top();
        if (d == null && stack.size() > 1) {
            List<String> texts = new ArrayList<>();
            List<String> buttons = new ArrayList<>();
            texts(top.getWindow().getDecorView(), texts, buttons);
            System.out.println("  screen " + top.getClass().getSimpleName() + " " + texts + " buttons " + buttons);
        }
        views.forEach((name, view) -> {
            if (view.getRootView() == top.getWindow().getDecorView()) {
                List<String> texts = new ArrayList<>();
                List<String> buttons = new ArrayList<>();
                texts(view, texts, buttons);
                System.out.println("  view " + name + " " + tree(view) + " " + texts + " buttons " + buttons);
            }
        });
    }

    /** A view and its children by class, with the size laid out: FrameLayout 320x414[ApexAdxBanner 320x0]. */
    private static String tree(View v) {
        String children = "";
        if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                list.add(tree(((ViewGroup) v).getChildAt(i)));
            }
            children = list.toString();
        }
        return v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + children;
    }

    private static String describe(Intent intent) {
        StringBuilder b = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getComponent() != null) {
            b.append(" component=").append(intent.getComponent().flattenToShortString());
        }
        if (intent.getPackage() != null) {
            b.append(" package=").append(intent.getPackage());
        }
        if (intent.getFlags() != 0) {
            b.append(" flags=0x").append(Integer.toHexString(intent.getFlags()));
        }
        if (intent.getData() != null) {
            b.append(" data=").append(intent.getData());
        }
        if (intent.getType() != null) {
            b.append(" type=").append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Map<String, Object> map = new TreeMap<>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                map.put(key, value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
            b.append(" extras=").append(map);
        }
        return b.toString();
    }
}
