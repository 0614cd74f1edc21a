/*
 * Draws a capsule-shaped progress bar: a full-width rounded track plus a rounded fill. In
 * determinate mode the fill runs from the left edge to percent of the width; in indeterminate mode
 * an animator started by restartAnimation feeds progress through ValueUpdateListener, sliding a
 * segment 40% of the width across. Set indeterminate before calling restartAnimation.
 */
package app.update;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 自绘胶囊进度条：圆角底色 + 填充段；不确定模式下填充段循环滑动。
 */
public final class ProgressBarView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final int indicatorColor;
    public final int trackColor;
    public boolean indeterminate;
    public float progress;
    public int percent;
    public ValueAnimator animator;

  public ProgressBarView(Activity activity) {
      super(activity);
        indicatorColor = UpdateDialog.accentColor(activity);
        trackColor = UpdateDialog.isDarkMode(activity) ? 0xff455260 : 0xffdae3eb;
    }

    public void restartAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Only an attached, indeterminate bar animates; onAttachedToWindow calls this again, so a
        // bar switched to indeterminate before attachment starts once shown.
        if (!indeterminate || !isAttachedToWindow()) {
            return;
        }
        // Starting at -0.4 lets the segment enter from the left edge, and ending at 1 lets it
        // leave past the right edge.
        animator = ValueAnimator.ofFloat(-0.4f, 1f);
        animator.setDuration(1200L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueUpdateListener(0, this));
        animator.start();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartAnimation();
    }

    @Override
    public final void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        animator = null;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        paint.setColor(trackColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(indicatorColor);
        float left = indeterminate ? Math.max(0f, getWidth() * progress) : 0f;
        // Example: width 400 and percent 25 fill 0..100; indeterminate progress 0.8 gives
        // 320..400, clipped from 480.
        float right = indeterminate ? Math.min(getWidth(), getWidth() * (progress + 0.4f)) : getWidth() * percent / 100f;
        if (right > left) {
            rect.set(left, 0, right, getHeight());
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }
}
