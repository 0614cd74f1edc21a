/*
 * Forwards each animation frame's Float value to one target chosen by kind: 0 sets a
 * ProgressBarView's progress and redraws it, and any other kind sets the alpha of a
 * FadingOverlay's content view.
 */
package app.update;

import android.animation.ValueAnimator;

import app.overlay.FadingOverlay;
import app.overlay.Overlay;

/**
 * 单一值变化转发监听器。kind 区分目标类型。
 */
public final class ValueUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final int kind;
    public final Object target;

    public ValueUpdateListener(int kindArg, Object targetArg) {
        this.kind = kindArg;
        this.target = targetArg;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (kind) {
            case 0: {
                ProgressBarView view = (ProgressBarView) target;
                // The cast needs an animator built with ofFloat; an integer animator would throw
                // ClassCastException.
                view.progress = ((Float) animation.getAnimatedValue()).floatValue();
                view.invalidate();
                break;
            }
            default: {
                Overlay item = (FadingOverlay) target;
                item.contentView.setAlpha(((Float) animation.getAnimatedValue()).floatValue());
                break;
            }
        }
    }
}
