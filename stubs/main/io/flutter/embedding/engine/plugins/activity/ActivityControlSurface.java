// Stand-in for the Flutter engine's io.flutter.embedding.engine.plugins.activity.ActivityControlSurface: how the
// host activity attaches the engine's plugins to itself (simplified to take the Activity).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityControlSurface {
    void attachToActivity(Activity activity);

    void detachFromActivityForConfigChanges();

    void detachFromActivity();
}
