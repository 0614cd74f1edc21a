// Stand-in for Flutter's FlutterActivity (io.flutter.embedding.android), which hosts the engine: onCreate builds the
// engine stand-in, attaches it to this activity, registers the app's plugins through GeneratedPluginRegistrant
// (configureFlutterEngine) and lets the subclass configure it; onDestroy detaches and destroys it.
package base;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class BaseActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        flutterEngine.getActivityControlSurface().attachToActivity(this);
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine engine) {
        GeneratedPluginRegistrant.registerWith(engine);
    }

    public void cleanUpFlutterEngine(FlutterEngine engine) {
    }

    @Override
    protected void onDestroy() {
        if (isChangingConfigurations()) {
            flutterEngine.getActivityControlSurface().detachFromActivityForConfigChanges();
        } else {
            flutterEngine.getActivityControlSurface().detachFromActivity();
        }
        cleanUpFlutterEngine(flutterEngine);
        flutterEngine.destroy();
        super.onDestroy();
    }
}
