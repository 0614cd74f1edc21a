/*
 * Forwards a native ad's video events (load, start, pause, resume, completion, error) to an
 * optional NativeADMediaListener. It tracks play state, duration and position in atomic fields.
 * Progress reaches the listener only through a self-reposting Runnable on a main-looper Handler,
 * and only listeners implementing NativeADMediaListenerExt receive it. A channel either pushes
 * positions through onVideoProgressUpdate, which each tick re-sends, or is polled each tick
 * through an IVideoInfoFormChannel given to setVideoInfoFormChannel. Pause and resume change state
 * only while one of these progress sources is active, and destroy ends the loop and releases the
 * listener and channel.
 */
package com.velrilio.sdk.natives;

import android.os.Handler;
import android.os.Looper;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMLogUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class WMNativeAdMediaListenerWrapper {

    /**
     * COMPLETED is reached through onVideoCompleted or when a polled position reaches the
     * duration; only PLAYING keeps the progress loop alive.
     */
    public enum PlayState {
        IDLE,           // 空闲/未开始
        PLAYING,        // 播放中
        PAUSED,         // 暂停
        COMPLETED       // 播放完成
    }

    // 默认进度更新间隔 1秒
    private static final int DEFAULT_UPDATE_INTERVAL = 1000;
    /**
     * Floor for setVideoProgressUpdateInterval: any requested interval of 500 or less becomes 500.
     */
    private static final int MIN_UPDATE_INTERVAL = 500;

    /**
     * Bound to the main looper, so every progress tick and the listener calls made from it run on
     * the main thread, whichever thread built the wrapper.
     */
    private Handler handler;
    /**
     * One shared instance so removeCallbacks can cancel the pending tick; destroy sets it to null.
     */
    private Runnable progressRunnable;
    private WeakReference<WMNativeAdData> adDataRef; // 避免内存泄漏
    private WMNativeAdData.NativeADMediaListener nativeADMediaListener;

    private IVideoInfoFormChannel videoInfoFormChannel;


    // 原子状态变量
    private final AtomicReference<PlayState> playState = new AtomicReference<>(PlayState.IDLE);
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);

    // 进度记录相关
    private final AtomicLong videoDuration = new AtomicLong(-1);
    private final AtomicLong currentPosition = new AtomicLong(0);
    private final AtomicLong startTime = new AtomicLong(0);
    private final AtomicLong accumulatedPauseTime = new AtomicLong(0);
    private final AtomicLong lastPauseTime = new AtomicLong(0);
    private int progressUpdateInterval = DEFAULT_UPDATE_INTERVAL;
    /**
     * Set by the first onVideoProgressUpdate call and not cleared anywhere here; once true, ticks
     * re-send the stored position instead of polling.
     */
    private boolean isChannelSelfUpdateProgress = false;

    private boolean isChannelSelfInterFaceUpdateProgress = false;

    /**
     * Starts at -1 so a first report at position 0 goes through; resetState leaves it alone, so
     * after a replay a first report equal to the last one sent is dropped.
     */
    private long lastNotifiedPosition = -1;

    public WMNativeAdMediaListenerWrapper(WMNativeAdData adData) {
        init(adData,null);
    }

    public WMNativeAdMediaListenerWrapper(WMNativeAdData adData, WMNativeAdData.NativeADMediaListener listener) {
        init(adData,listener);
    }

    private void init(WMNativeAdData adData, WMNativeAdData.NativeADMediaListener listener) {
        this.adDataRef = new WeakReference<>(adData);
        this.nativeADMediaListener = listener;

        this.handler = new Handler(Looper.getMainLooper());
        initProgressRunnable();
    }

    // ==================== 播放状态查询 ====================
    public long getCurrentPosition() {
        return currentPosition.get();
    }

    public long getVideoDuration() {
        return videoDuration.get();
    }

    public boolean isPlaying() {
        return playState.get() == PlayState.PLAYING;
    }

    public boolean isPaused() {
        return playState.get() == PlayState.PAUSED;
    }

    public boolean isCompleted() {
        return playState.get() == PlayState.COMPLETED;
    }

    public boolean isDestroyed() {
        return isDestroyed.get();
    }


    // ==================== 内部方法 ====================

    private void initProgressRunnable() {
        // Each tick stops quietly when destroyed, not playing or without a known duration;
        // otherwise it updates and reposts itself only if still PLAYING, because updateProgress
        // may have switched to COMPLETED. With a 1000 ms interval a 15000 ms video gets about 15
        // ticks. Any exception cancels the loop and drops to IDLE.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                boolean destroyed = isDestroyed.get();
                PlayState currentState = playState.get();
                if (destroyed || currentState != PlayState.PLAYING)
                {
                    WMLogUtil.d("WMNativeAdMediaListenerWrapper initProgressRunnable destroyed: " + destroyed + ", currentState: " + currentState);
                    return;
                }else
                {
                    long duration = videoDuration.get();
                    if(duration <= 0)
                    {
                        WMLogUtil.e("WMNativeAdMediaListenerWrapper updateProgress duration is invalid: " + duration);
                        return;
                    }
                }
                try {
                    updateProgress();
                    // 检查是否仍在播放状态
                    if (!isDestroyed.get() &&
                            playState.get() == PlayState.PLAYING) {
                        handler.postDelayed(this, progressUpdateInterval);
                    }
                } catch (Exception e) {
                    WMLogUtil.e("WMNativeAdMediaListenerWrapper progress update is abnormal: " + e.getMessage());
                    stopProgressUpdate();
                    playState.set(PlayState.IDLE);
                }
            }
        };
    }

    /**
     * A plain listener receives no progress, yet lastNotifiedPosition still advances; reporting
     * 3000 twice in a row yields one callback.
     */
    private void notifyProgressUpdate(long current, long total) {
        WMLogUtil.d("WMNativeAdMediaListenerWrapper notifyProgressUpdate called, current: " + current + ", duration: " + total + ", isChannelSelfUpdateProgress: " + isChannelSelfUpdateProgress
                + ", isChannelSelfInterFaceUpdateProgress: " + isChannelSelfInterFaceUpdateProgress);
        if (nativeADMediaListener != null) {
            // 避免重复回调相同进度
            if (current != lastNotifiedPosition) {
                lastNotifiedPosition = current;
                if (nativeADMediaListener instanceof WMNativeAdData.NativeADMediaListenerExt)
                {
                    ((WMNativeAdData.NativeADMediaListenerExt) nativeADMediaListener).onVideoProgressUpdate(current, total);
                }
            }
        }
    }

    private void resetState() {
        currentPosition.set(0);
        accumulatedPauseTime.set(0);
        lastPauseTime.set(0);
        playState.set(PlayState.IDLE);
        videoDuration.set(-1);
    }

    /**
     * Cancelling first means repeated starts never leave two tick chains, and the first tick is
     * posted rather than delayed. Without a positive duration the loop only starts once one
     * arrives through onVideoStart or onVideoProgressUpdate.
     */
    private void startProgressUpdate() {
        long currentDuration = videoDuration.get();
        if(currentDuration <= 0)
        {
            WMLogUtil.e("WMNativeAdMediaListenerWrapper updateProgress duration is invalid: " + currentDuration);
            return;
        }
        stopProgressUpdate();
        handler.post(progressRunnable);
    }

    private void stopProgressUpdate() {
        handler.removeCallbacks(progressRunnable);
    }

    /**
     * In poll mode a positive channel duration replaces the stored one and a negative position is
     * skipped. Example: duration 15000 with polled position 15000 sets COMPLETED and reports
     * (15000, 15000), so the tick does not repost; the listener's onVideoCompleted is not called
     * on this path. With neither source nothing is reported.
     */
    private void updateProgress() {
        // 如果为外部自更新，则外部更新具体进度信息。
        if(isChannelSelfUpdateProgress)
        {
            notifyProgressUpdate(currentPosition.get(), videoDuration.get());
            return;
        }
        long duration  = videoDuration.get();;
        long position = 0;
        // 如果外部接口有视频进度信息，则使用接口的进度信息。
        if (videoInfoFormChannel != null)
        {
            long interfaceDuration  = videoInfoFormChannel.getVideoDuration();
            if(interfaceDuration > 0)
            {
                videoDuration.set(interfaceDuration);
                duration = interfaceDuration;
            }
            position = videoInfoFormChannel.getVideoProgress();
            if (position >= 0)
            {
                currentPosition.set(position);
                if(position >= duration)
                {
                    playState.set(PlayState.COMPLETED);
                }
                notifyProgressUpdate(position, duration);
            }
        }
    }

    public void onVideoStart(long duration) {
        PlayState currentState = playState.get();
        // Resetting only from IDLE or COMPLETED keeps the position of a start that follows a
        // pause.
        if(currentState == PlayState.IDLE || currentState == PlayState.COMPLETED) {
            // 重置状态
            resetState();
        }

        // Stored even when zero or negative, in which case startProgressUpdate declines to run.
        videoDuration.set(duration);

        WMLogUtil.d("WMNativeAdMediaListenerWrapper onVideoStart called: videoDuration=" + duration);
        // 通知回调
        if (nativeADMediaListener != null) {
            nativeADMediaListener.onVideoStart();
        }
        // 如果为外部自更新，启动进度更新
        if(isChannelSelfUpdateProgress || isChannelSelfInterFaceUpdateProgress)
        {
            playState.set(PlayState.PLAYING);
            // 启动进度更新
            startProgressUpdate();
            return;
        }

        // Without a source a repeated start while PLAYING changes nothing, and a start while
        // PAUSED goes through onVideoResume, so the listener hears onVideoResume right after
        // onVideoStart.
        if(currentState != PlayState.PLAYING)
        {
            if (currentState == PlayState.PAUSED) {
                // 从暂停状态恢复
                onVideoResume();
                return;
            }
            playState.set(PlayState.PLAYING);

            startTime.set(System.currentTimeMillis());
            // 启动进度更新
            startProgressUpdate();
        }
    }

    public void onVideoPause() {
        WMLogUtil.d("WMNativeAdMediaListenerWrapper onVideoPause called");

        if(nativeADMediaListener != null)
        {
            nativeADMediaListener.onVideoPause();
        }

        // 仅在外部自更新时停止进度更新
        if(!isChannelSelfUpdateProgress && !isChannelSelfInterFaceUpdateProgress)
        {
            return;
        }
        playState.set(PlayState.PAUSED);
        stopProgressUpdate();
    }

    public void onVideoResume() {
        WMLogUtil.d("WMNativeAdMediaListenerWrapper onVideoResume called");
        if(nativeADMediaListener != null)
        {
            nativeADMediaListener.onVideoResume();
        }

        // Same rule as onVideoPause: without a progress source only the listener hears about the
        // resume.
        if(!isChannelSelfUpdateProgress && !isChannelSelfInterFaceUpdateProgress)
        {
            return;
        }
        playState.set(PlayState.PLAYING);
        startProgressUpdate();
    }

    public void onVideoCompleted() {
        WMLogUtil.d("WMNativeAdMediaListenerWrapper onVideoCompleted called");
        // The guard makes repeated completion calls do nothing.
        if (playState.get() != PlayState.COMPLETED) {
            playState.set(PlayState.COMPLETED);

            stopProgressUpdate();

            // 确保进度回调到100%
            if (currentPosition.get() != videoDuration.get()) {
                currentPosition.set(videoDuration.get());
                notifyProgressUpdate(currentPosition.get(), videoDuration.get());
            }

            if (nativeADMediaListener != null) {
                nativeADMediaListener.onVideoCompleted();
            }

        }
    }

    public void onVideoLoad() {
        WMLogUtil.d("WMNativeAdMediaListenerWrapper onVideoLoad called");
        if (nativeADMediaListener != null) {
            nativeADMediaListener.onVideoLoad();
        }
    }

    public void onVideoError(WindMillError windMillError) {
        WMLogUtil.d("WMNativeAdMediaListenerWrapper onVideoError called");
        if (nativeADMediaListener != null) {
            nativeADMediaListener.onVideoError(windMillError);

        }
        // Returning to IDLE makes the next onVideoStart reset all tracked values.
        playState.set(PlayState.IDLE);
        stopProgressUpdate();
    }

    /**
     * Push mode: the listener hears the stored position on the next tick, at most once per
     * interval. A changed duration, such as 15000 replacing the initial -1, restarts the loop;
     * called on the main thread, that posted tick runs after this returns and so sees the PLAYING
     * state set below.
     */
    public void onVideoProgressUpdate(long elapsedTime, long totalDuration)
    {
        long oldDuration = videoDuration.get();
        if(oldDuration != totalDuration)
        {
            videoDuration.set(totalDuration);
            startProgressUpdate();
        }
        currentPosition.set(elapsedTime);
        playState.set(PlayState.PLAYING);
        isChannelSelfUpdateProgress = true;
    }

    public void destroy()
    {
        WMLogUtil.d("WMNativeAdMediaListenerWrapper destroy called");
        // compareAndSet lets only the first call tear down; removeCallbacksAndMessages(null) also
        // drops anything else posted to this handler.
        if (isDestroyed.compareAndSet(false, true)) {
            stopProgressUpdate();
            nativeADMediaListener = null;
            adDataRef.clear();
            handler.removeCallbacksAndMessages(null);
            progressRunnable = null;
            videoInfoFormChannel = null;
        }
    }

    // ==================== 配置方法 ====================
    public void setNativeADMediaListener(WMNativeAdData.NativeADMediaListener listener) {
        this.nativeADMediaListener = listener;
    }

    public void setVideoProgressUpdateInterval(int interval) {
        // For example 200 becomes 500, 500 stays 500 and 750 stays 750; the value applies from the
        // next repost.
        if (interval <= MIN_UPDATE_INTERVAL){
            progressUpdateInterval = MIN_UPDATE_INTERVAL;
        } else {
            progressUpdateInterval = interval;
        }
    }


    public void setVideoInfoFormChannel(IVideoInfoFormChannel videoInfoFormChannel)
    {
        // Passing null turns poll mode off.
        isChannelSelfInterFaceUpdateProgress = (videoInfoFormChannel != null);
        this.videoInfoFormChannel = videoInfoFormChannel;
    }

    /**
     * Polled each tick; both values are compared directly with durations given to onVideoStart,
     * and a negative progress counts as unavailable.
     */
    public interface  IVideoInfoFormChannel
    {
        long getVideoDuration();
        long getVideoProgress();
    }

}
