/*
 * Checks that starting MainActivity registers a handler on each of the four channels under the
 * app's prefix, that each handler answers an unknown method with notImplemented, and that
 * UpdateConfig.managers holds an UpdateManager for the activity.
 */
package com.wellelor.lang.xqc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.update.UpdateConfig;
import app.update.UpdateManager;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startJoinsTheFourChannelsAndTheUpdater() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        for (String name : new String[] {"speedtest", "download", "text_file_picker", "external_client_share"}) {
            String channel = "com.wellelor.lang.xqc/" + name;
            assertNotNull(channel, dart.getMethodCallHandler(channel));
            boolean[] notImplemented = {false};
            // The flag is read right after call returns, without idling the looper, so each
            // handler must answer an unknown method while the call is being dispatched.
            dart.call(channel, new MethodCall("noSuchMethod", null), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                }

                @Override
                public void error(String code, String message, Object details) {
                }

                @Override
                public void notImplemented() {
                    notImplemented[0] = true;
                }
            });
            assertTrue(channel, notImplemented[0]);
        }
        assertTrue(UpdateConfig.managers.get(activity) instanceof UpdateManager);
    }
}
