/*
 * A ScrollView that caps its own height at a fraction of the screen height and, optionally, at a
 * dp ceiling, and never exceeds what the parent allows.
 */
package app.update;

import android.app.Activity;
import android.widget.ScrollView;

/**
 * 限高的 ScrollView：高度不超过 屏高 × ratio，且不超过 maxHeightDp。
 */
public final class HeightLimitedScrollView extends ScrollView {

    public final float heightRatio;
    public final int maxHeightDp;

    public HeightLimitedScrollView(Activity activity, float heightRatio, int maxHeightDp) {
        super(activity);
        this.heightRatio = heightRatio;
        this.maxHeightDp = maxHeightDp;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * heightRatio);
        // Integer.MAX_VALUE means no dp ceiling. Example: a 2000px screen with ratio 0.27, and
        // 220dp at density 2, gives min(540, 440) = 440px.
        if (maxHeightDp < Integer.MAX_VALUE) {
            maxHeight = Math.min(maxHeight, (int) (maxHeightDp * density));
        }
        int heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        // An UNSPECIFIED parent, as an enclosing ScrollView gives its content, leaves only the own
        // cap; otherwise the parent size also limits it, and an EXACTLY size becomes AT_MOST.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int parentMax = MeasureSpec.getSize(heightMeasureSpec);
            int clamped = Math.min(parentMax, maxHeight);
            heightSpec = MeasureSpec.makeMeasureSpec(clamped, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
