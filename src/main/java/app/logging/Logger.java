/*
 * Static wrappers over android.util.Log that tag every warning and error with "PrimitiveSet".
 */
package app.logging;

import android.util.Log;

/**
 * Log helper for the primitive-set builder's warnings and errors.
 */
public final class Logger {
    private static final String TAG = "PrimitiveSet";

    private Logger() {
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
