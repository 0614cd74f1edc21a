/*
 * Immutable pair of an int kind and the Activity that hosts it, both fixed at construction.
 */
package delegate;

import android.app.Activity;

/**
 * The ad SDK's interstitial helper for AdActivity: its kind and the activity that hosts it.
 */
public class AdActivityDelegate {
    public final int kind;
    public final Activity host;

    public AdActivityDelegate(int kind, Activity host) {
        this.kind = kind;
        this.host = host;
    }
}
