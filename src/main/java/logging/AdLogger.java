/*
 * Writes one fixed message at the caller's priority under the tag AdLogger; contextRef starts as
 * an empty weak reference, so readers must allow for a null context.
 */
package logging;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * The ad SDK's logger; it holds the app context that the SDK's init hands it.
 */
public final class AdLogger {
    public static WeakReference<Context> contextRef = new WeakReference<>(null);

    private AdLogger() {
    }

    public static void log(int priority) {
        Log.println(priority, "AdLogger", "AdActivity: no ACTIVITY_TYPE");
    }
}
