/*
 * Adds no state or behaviour of its own and only passes the content view to Overlay.
 */
package app.overlay;

import android.view.View;

/**
 * An overlay whose content view fades in and out (ValueUpdateListener sets its alpha).
 */
public class FadingOverlay extends Overlay {
    public FadingOverlay(View contentView) {
        super(contentView);
    }
}
