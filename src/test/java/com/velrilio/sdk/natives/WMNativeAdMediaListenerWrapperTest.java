/*
 * Tests WMNativeAdMediaListenerWrapper, which forwards video callbacks to a
 * NativeADMediaListenerExt. When given an IVideoInfoFormChannel, it also polls progress on the
 * main looper until the position reaches the duration, an error arrives or destroy is called. The
 * listener records each callback as a short string in events, so whole sequences can be compared.
 */
package com.velrilio.sdk.natives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velrilio.sdk.WindMillError;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WMNativeAdMediaListenerWrapperTest {
    /**
     * Entries are "p" plus current/duration for progress, and "error" plus the code for errors.
     */
    private final List<String> events = new ArrayList<>();

    private final WMNativeAdData.NativeADMediaListenerExt listener = new WMNativeAdData.NativeADMediaListenerExt() {
        public void onVideoProgressUpdate(long current, long duration) {
            events.add("p" + current + "/" + duration);
        }

        public void onVideoLoad() {
            events.add("load");
        }

        public void onVideoStart() {
            events.add("start");
        }

        public void onVideoPause() {
            events.add("pause");
        }

        public void onVideoResume() {
            events.add("resume");
        }

        public void onVideoCompleted() {
            events.add("done");
        }

        public void onVideoError(WindMillError error) {
            events.add("error" + error.getErrorCode());
        }
    };

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static WMNativeAdMediaListenerWrapper.IVideoInfoFormChannel channel(long duration, long step) {
        // Starts at -step because each getVideoProgress adds step before returning, so the reads
        // go 0, step, 2×step, and so on.
        long[] position = {-step};
        return new WMNativeAdMediaListenerWrapper.IVideoInfoFormChannel() {
            public long getVideoDuration() {
                return duration;
            }

            public long getVideoProgress() {
                return position[0] += step;
            }
        };
    }

    @Test
    public void channelProgressIsPolledUntilCompleted() {
        WMNativeAdMediaListenerWrapper wrapper = new WMNativeAdMediaListenerWrapper(null, listener);
        wrapper.setVideoInfoFormChannel(channel(3000, 1000));
        // With a 3000 ms video advancing 1000 per poll, four reports from 0 to 3000 appear and
        // polling then stops for good. No completion callback was called, yet isCompleted is set.
        wrapper.onVideoStart(3000);
        idle(10000);
        assertEquals(List.of("start", "p0/3000", "p1000/3000", "p2000/3000", "p3000/3000"), events);
        assertTrue(wrapper.isCompleted());

        events.clear();
        WMNativeAdMediaListenerWrapper fast = new WMNativeAdMediaListenerWrapper(null, listener);
        fast.setVideoInfoFormChannel(channel(100000, 1));
        // With a 200 ms interval, exactly three reports arrive in the first second.
        fast.setVideoProgressUpdateInterval(200);
        fast.onVideoStart(100000);
        idle(1000);
        assertEquals(List.of("start", "p0/100000", "p1/100000", "p2/100000"), events);
        fast.destroy();
        // After destroy, five more seconds add nothing, so the list stays at start plus three
        // reports.
        idle(5000);
        assertEquals(4, events.size());
        assertTrue(fast.isDestroyed());
    }

    @Test
    public void pushedProgressIsReportedOnce() {
        WMNativeAdMediaListenerWrapper wrapper = new WMNativeAdMediaListenerWrapper(null, listener);
        // A pushed progress update is forwarded once and does not start any polling.
        wrapper.onVideoProgressUpdate(500, 3000);
        idle(5000);
        assertEquals(List.of("p500/3000"), events);
    }

    @Test
    public void withoutChannelPauseKeepsPlayingAndCompletionReportsTheEnd() {
        WMNativeAdMediaListenerWrapper wrapper = new WMNativeAdMediaListenerWrapper(null, listener);
        wrapper.onVideoStart(3000);
        wrapper.onVideoPause();
        // Without a channel, pause is forwarded but the wrapper still counts as playing.
        assertTrue(wrapper.isPlaying());
        idle(3000);
        wrapper.onVideoCompleted();
        // The first completion reports a final progress of duration over duration before "done";
        // the repeated call adds nothing.
        wrapper.onVideoCompleted();
        assertEquals(List.of("start", "pause", "p3000/3000", "done"), events);

    }

    @Test
    public void errorStopsPollingAndNextStartResets() {
        WMNativeAdMediaListenerWrapper wrapper = new WMNativeAdMediaListenerWrapper(null, listener);
        wrapper.setVideoInfoFormChannel(channel(3000, 1000));
        wrapper.onVideoStart(3000);
        idle(1000);
        // One second of polling gives the reports at 0 and 1000. The error is forwarded and stops
        // polling, so five more seconds add no progress.
        wrapper.onVideoError(new WindMillError(7, "bad"));
        idle(5000);
        assertEquals(List.of("start", "p0/3000", "p1000/3000", "error7"), events);
        wrapper.onVideoStart(3000);
        // A new start resets the current position to 0.
        assertEquals(0, wrapper.getCurrentPosition());
    }
}
