/*
 * Base holder whose only state is the content view, fixed at construction.
 */
package app.overlay;

import android.view.View;

/**
 * An overlay over its content view.
 */
public class Overlay {
    public final View contentView;

    public Overlay(View contentView) {
        this.contentView = contentView;
    }
}
