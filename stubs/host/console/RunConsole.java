// The run console: stands in for the Flutter (Dart) side and the device. It starts MainActivity under Robolectric as
// the app starts (BaseActivity -> engine stand-in -> plugin registrant -> configureFlutterEngine), then reads lines
// from standard input and plays the Dart side and the user:
//   CHANNEL METHOD [JSON-ARGS]   sends a MethodCall on that channel and prints the reply when it comes
//   press TEXT                   clicks the button (or view) showing TEXT in the top dialog or the top activity
//   pause | resume               MainActivity's lifecycle (a resume runs the automatic update check)
//   result CODE RESULT [URI]     delivers an activity result to the top activity (as a picker or installer would)
// It prints every call that Java invokes on a channel, and after each line what is on screen.
package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.wellelor.lang.xqc.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RunConsole {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int toastsSeen;
    private Dialog lastDialog;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = new JUnitCore().run(RunConsole.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        keystore.DeviceKeyStoreProvider.install();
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
                main.pause();
                break;
            case "resume":
                main.resume();
                break;
            case "press":
                press(line.substring(5).trim());
                break;
            case "result":
                Intent data = words.length > 2 && words[2].split("\\s+", 2).length > 1
                        ? new Intent().setData(Uri.parse(words[2].split("\\s+", 2)[1])) : null;
                shadowOf(top()).callOnActivityResult(Integer.parseInt(words[1]),
                        Integer.parseInt(words[2].split("\\s+")[0]), data);
                break;
            default:
                if (words.length < 2) {
                    System.out.println("  usage: CHANNEL METHOD [JSON-ARGS] | press TEXT | pause | resume | result CODE RESULT [URI]");
                    return;
                }
                Object args = words.length > 2 ? plain(new JSONTokener(words[2]).nextValue()) : null;
                String call = words[0] + " " + words[1];
                boolean[] answered = new boolean[2];
                dart.call(words[0], new MethodCall(words[1], args), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply("success " + result);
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
                        System.out.println("  reply " + (answered[1] ? "to " + call + ": " : "") + text);
                    }
                });
                // Waits for the reply unless the call opened another screen (a picker waits for the user).
                for (long end = System.currentTimeMillis() + 30_000; !answered[0] && System.currentTimeMillis() < end
                        && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; ) {
                    idle();
                }
                if (!answered[0]) {
                    answered[1] = true;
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

    private void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Activity top() {
        while (stack.size() > 1 && stack.get(stack.size() - 1).get().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
        }
        return stack.get(stack.size() - 1).get();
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
    }

    private static String describe(Intent intent) {
        StringBuilder b = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getComponent() != null) {
            b.append(" component=").append(intent.getComponent().flattenToShortString());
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
