/*
 * Gives each plugin test a launched MainActivity and its engine's DartExecutor, through which the
 * test plays the Dart side of the ad channels. call() sends one method call, drains the main
 * looper and returns a Reply holding the Java side's answer. events() and argsOf() read back the
 * executor's sent list, which records the calls Java made towards Dart.
 */
package com.evvirio.apex_adx_plugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import base.BaseActivity;

import com.wellelor.lang.xqc.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app and plays the Dart side of the ad plugin's channels on its engine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
    protected BaseActivity activity;
    protected DartExecutor dart;

    /** What the Java side answered to one call. */
    protected static final class Reply implements MethodChannel.Result {
        public Object value;
        public String error;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            error = code;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }

    @Before
    public void start() {
        // start() runs before every test, so each test gets a fresh activity and executor with an
        // empty sent list.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    protected Reply call(String channel, String method, Object args) {
        Reply reply = new Reply();
        dart.call(channel, new MethodCall(method, args), reply);
        // Runs everything posted to the main looper, so an answer delivered there later is already
        // in the Reply when it is returned; work on other threads is not waited for.
        shadowOf(getMainLooper()).idle();
        return reply;
    }

    /** The methods that Java invoked towards Dart on one channel, in order. */
    protected List<String> events(String channel) {
        List<String> methods = new ArrayList<>();
        for (DartExecutor.Sent sent : dart.sent) {
            if (sent.channel.equals(channel)) {
                methods.add(sent.method);
            }
        }
        return methods;
    }

    /** The arguments of the last event of that name on one channel. */
    protected Object argsOf(String channel, String method) {
        // Every match overwrites args, so the last event wins. Null is returned both when nothing
        // matched and when the last match had no arguments.
        Object args = null;
        for (DartExecutor.Sent sent : dart.sent) {
            if (sent.channel.equals(channel) && sent.method.equals(method)) {
                args = sent.arguments;
            }
        }
        return args;
    }
}
