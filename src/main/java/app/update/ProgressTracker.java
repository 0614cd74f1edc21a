/*
 * Pairs an int with an Object source whose type depends on the constructor used. Built from an
 * UpdateManager, it limits progress posts to percent changes. Built from a BottomSheetBehavior, it
 * acts as an accessibility command that applies a stored state. Built from a list, it uses
 * lastPercent as an index in hasMore. Each method casts source to its own type, so it only works
 * with the matching constructor.
 */
package app.update;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Collections;

public final class ProgressTracker implements AccessibilityViewCommand {

    public int lastPercent;
    public final Object source;

    public ProgressTracker(ArrayList items, int kind) {
        // Both branches store the list and leave lastPercent at 0, so kind does not change the
        // result.
        switch (kind) {
            case 3:
                this.source = items;
                return;
            default:
                lastPercent = 0;
                this.source = items;
                return;
        }
    }

    @Override
    public boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
        ((BottomSheetBehavior) source).setState(lastPercent);
        return true;
    }

    public boolean hasMore() {
        return lastPercent < ((ArrayList) source).size();
    }

    /** 下载进度（最多 99%）变化时才投递到主线程。 */
    public void updateProgress(long downloadedBytes, long totalBytes) {
        // Integer percent capped at 99, so 100% is never posted from here; e.g. 7 of 8 bytes gives
        // 87. totalBytes must be nonzero, or the long division throws ArithmeticException.
        int percent = (int) Math.min(99L, downloadedBytes * 100L / totalBytes);
        // Posting only on change keeps the main-thread queue to at most one runnable per percent
        // step.
        if (percent != lastPercent) {
            lastPercent = percent;
            UpdateConfig.handler.post(new DownloadProgressRunnable(
                this, downloadedBytes, totalBytes, percent));
        }
    }

    public ProgressTracker(UpdateManager manager) {
        this.source = manager;
        // Starting at -1 makes the first call differ and post, even at 0%.
        lastPercent = -1;
    }

    public ProgressTracker() {
        lastPercent = 1;
        // With index 1 over a one-element list, hasMore is false from the start.
        source = Collections.singletonList(null);
    }

    public ProgressTracker(int value, Object[] entries) {
        this.lastPercent = value;
        this.source = entries;
    }

    public ProgressTracker(BottomSheetBehavior behavior, int state) {
        this.source = behavior;
        this.lastPercent = state;
    }
}
