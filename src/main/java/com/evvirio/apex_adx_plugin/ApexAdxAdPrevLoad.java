/*
 * Singleton that keeps one preloaded ad each for the reward, interstitial and full-screen slots.
 * startAdPrevLoad stores the slot ids, user id and activity, then schedules a timer task on the
 * shared Timer. Each time the task fires, it posts message 1000 to a handler on the main looper.
 * That handler starts a fresh load for every slot that has an id and no ready ad. Each load method
 * builds a new ad object, starts its load and stores it in the matching prev field at once; on a
 * load error it waits 500 ms and retries until its attempt count runs out. Callers read the stored
 * ads and ids through the getters.
 */
package com.evvirio.apex_adx_plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.evvirio.adx.AdRewardVerify;
import com.evvirio.adx.ApexAdxInterstitial;
import com.evvirio.adx.ApexAdxReward;
import com.evvirio.adx.domain.ApexAdxError;
import com.evvirio.adx.listener.ApexAdxInterstitialListener;
import com.evvirio.adx.listener.ApexAdxRewardListener;
import com.evvirio.adx.req.ApexAdxInterstitialRequest;
import com.evvirio.adx.req.ApexAdxRewardRequest;
import com.evvirio.adx.utils.ApexAdxLog;

import java.util.Timer;
import java.util.TimerTask;

public class ApexAdxAdPrevLoad {
    /**
     * One Timer lives as long as the singleton. Each startAdPrevLoad call cancels the task of the
     * call before and schedules another on it.
     */
    private final Timer timer = new Timer();
    /**
     * Created lazily by instance() and kept for the life of the process.
     */
    private static ApexAdxAdPrevLoad mInstance;
    /**
     * The task now scheduled on timer; null until the first start call that carries an id.
     */
    private TimerTask task;
    /**
     * The ids and userId come from the last start call with at least one non-empty id, and the
     * load methods read them each time they build a request.
     */
    private String rewardId;
    private String interstitialId;
    private String fullScreenId;
    private String userId;
    /**
     * Replaced on every startAdPrevLoad call, even one whose ids are all empty, and used as the
     * host of every ad built afterwards.
     */
    private Activity activity;

    /**
     * These hold the most recently started loads. Each is set before its load finishes, so it may
     * hold an ad that is not ready yet or whose load failed.
     */
    private ApexAdxInterstitial prevInterstitialAd;
    private ApexAdxInterstitial prevFullScreenAd;
    private ApexAdxReward prevRewardAd;

    private ApexAdxAdPrevLoad() {
    }

    public static ApexAdxAdPrevLoad instance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (mInstance == null) {
            synchronized (ApexAdxAdPrevLoad.class) {
                if (mInstance == null) {
                    mInstance = new ApexAdxAdPrevLoad();
                }
            }
        }
        return mInstance;
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            // 1000 is the code the timer task sends; other message codes are ignored.
            if (msg.what == 1000) {
                // A slot is reloaded only when it has an id and has either no ad yet or an ad that
                // is not ready, so a ready ad is kept. Passing 2 allows a first attempt plus one
                // retry.
                if (!TextUtils.isEmpty(rewardId) && (prevRewardAd == null || !prevRewardAd.isReady())) {
                    rewardAdPrevHandler(2);
                }
                if (!TextUtils.isEmpty(interstitialId) && (prevInterstitialAd == null || !prevInterstitialAd.isAdReady())) {
                    interstitialAdPrevHandler(2);
                }
                if (!TextUtils.isEmpty(fullScreenId) && (prevFullScreenAd == null || !prevFullScreenAd.isAdReady())) {
                    fullScreenAdPrevHandler(2);
                }
            }


        }
    };


    public void startAdPrevLoad(String rewardId, String interstitialId, String fullScreenId, String userId, Activity activity) {
        this.activity = activity;
        // If all three ids are null or empty, the stored ids, userId and any running task stay as
        // they were.
        if (!TextUtils.isEmpty(interstitialId) || !TextUtils.isEmpty(rewardId) || !TextUtils.isEmpty(fullScreenId)) {
            this.rewardId = rewardId;
            this.interstitialId = interstitialId;
            this.fullScreenId = fullScreenId;
            this.userId = userId;
            // Cancelling the old task keeps a single repeating schedule; the shared Timer itself
            // keeps running and takes the new task.
            if (task != null) task.cancel();
            task = new TimerTask() {
                @Override
                public void run() {
                    // run() executes on the Timer's own background thread, so it only posts a
                    // message and leaves the ad work to the main-thread handler.
                    Message message = new Message();
                    message.what = 1000;
                    handler.sendMessage(message);
                }

            };
            // The first run comes after 1 ms and then repeats every 60*60*1000 = 3,600,000 ms,
            // i.e. hourly.
            timer.schedule(task,1,60*60*1000);
        }
    }


    /**
     * times counts the attempts left, including this one. With times 2, finalTimes is 1, so the
     * first error retries with times 1; that call's finalTimes is 0, so a second error stops.
     */
    private void rewardAdPrevHandler(int times) {
        int finalTimes = times - 1;
        // The request uses the current rewardId and userId, so a retry after a newer start call
        // loads with the newer values.
        ApexAdxReward apexAdxReward = new ApexAdxReward(activity, new ApexAdxRewardRequest(rewardId, userId, null),
                new ApexAdxRewardListener() {
                    @Override
                    public void onVideoAdLoadSuccess(String adInteractionType) {
                        ApexAdxLog.d("预加载 onVideoAdLoadSuccess");
                    }

                    @Override
                    public void onVideoAdLoadError(ApexAdxError apexAdxError, String errorTip) {
                        ApexAdxLog.d("预加载 onVideoAdLoadError apexAdxError： " + apexAdxError.msg);
                        if (finalTimes > 0) {
                            ApexAdxLog.d("失败重试：" + finalTimes);
                            try {
                                // This pauses the thread that delivers the error callback for 500
                                // ms. An interrupt is only logged, and the retry still goes ahead.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                ApexAdxLog.e("预加载等待异常");
                            }
                            rewardAdPrevHandler(finalTimes);
                        }
                    }

                    @Override
                    public void onVideoAdPlayStart() {

                    }

                    @Override
                    public void onVideoAdPlayError(ApexAdxError apexAdxError, String errMsg) {

                    }

                    @Override
                    public void onVideoAdPlayEnd() {

                    }

                    @Override
                    public void onVideoAdClosed() {

                    }

                    @Override
                    public void onVideoAdClicked() {

                    }

                    @Override
                    public void onVideoRewarded(String adInteractionType, AdRewardVerify apexAdxReward) {

                    }
                });
        apexAdxReward.loadRewardAd();
        // Stored as soon as the load starts, replacing the earlier reward ad; a retry replaces it
        // again with its own new object.
        prevRewardAd = apexAdxReward;
    }

    private void interstitialAdPrevHandler(int times) {
        // Attempts are counted the same way as in rewardAdPrevHandler: times 2 allows one retry.
        int finalTimes = times - 1;
        // The interstitial request carries only the slot id; userId is not passed.
        ApexAdxInterstitial apexAdxInterstitial = new ApexAdxInterstitial(activity,
                new ApexAdxInterstitialRequest(interstitialId, null, null),
                new ApexAdxInterstitialListener() {
                    @Override
                    public void onInterstitialAdLoadSuccess(String adId) {
                        ApexAdxLog.d("预加载 onInterstitialAdLoadSuccess");
                    }

                    @Override
                    public void onInterstitialAdLoadError(ApexAdxError apexAdxError, String msg) {
                        ApexAdxLog.d("预加载 onInterstitialAdLoadError error： " + apexAdxError.msg);
                        if (finalTimes > 0) {
                            ApexAdxLog.d("失败重试：" + finalTimes);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                ApexAdxLog.e("预加载等待异常");
                            }
                            interstitialAdPrevHandler(finalTimes);
                        }
                    }

                    @Override
                    public void onInterstitialAdPlayStart() {

                    }

                    @Override
                    public void onInterstitialAdPlayEnd() {

                    }

                    @Override
                    public void onInterstitialAdClicked() {

                    }

                    @Override
                    public void onInterstitialAdClosed() {

                    }

                    @Override
                    public void onInterstitialAdPlayError(ApexAdxError apexAdxError, String msg) {

                    }
                });
        apexAdxInterstitial.loadInterstitialAd();
        // Stored before the load completes, so isAdReady can still be false when a caller reads
        // it.
        prevInterstitialAd = apexAdxInterstitial;
    }

    private void fullScreenAdPrevHandler(int times) {
        int finalTimes = times - 1;
        // The flow matches interstitialAdPrevHandler, but with fullScreenId, and the result is
        // kept in prevFullScreenAd.
        ApexAdxInterstitial apexAdxInterstitial = new ApexAdxInterstitial(activity,
                new ApexAdxInterstitialRequest(fullScreenId, null, null),
                new ApexAdxInterstitialListener() {
                    @Override
                    public void onInterstitialAdLoadSuccess(String adId) {
                        ApexAdxLog.d("预加载 fullScreen onLoadSuccess");
                    }

                    @Override
                    public void onInterstitialAdLoadError(ApexAdxError apexAdxError, String msg) {
                        ApexAdxLog.d("预加载 fullScreen onInterstitialAdLoadError error： " + apexAdxError.msg);
                        if (finalTimes > 0) {
                            ApexAdxLog.d("失败重试：" + finalTimes);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                ApexAdxLog.e("预加载等待异常");
                            }
                            fullScreenAdPrevHandler(finalTimes);
                        }
                    }

                    @Override
                    public void onInterstitialAdPlayStart() {

                    }

                    @Override
                    public void onInterstitialAdPlayEnd() {

                    }

                    @Override
                    public void onInterstitialAdClicked() {

                    }

                    @Override
                    public void onInterstitialAdClosed() {

                    }

                    @Override
                    public void onInterstitialAdPlayError(ApexAdxError apexAdxError, String msg) {

                    }
                });
        apexAdxInterstitial.loadInterstitialAd();
        prevFullScreenAd = apexAdxInterstitial;
    }

    public String getFullScreenId() {
        return fullScreenId;
    }

    public String getInterstitialId() {
        return interstitialId;
    }

    /**
     * The getters of the three stored ads return null until the timer has run a load for that
     * slot, and may return an ad that is not ready.
     */
    public ApexAdxInterstitial getPrevFullScreenAd() {
        return prevFullScreenAd;
    }

    public ApexAdxInterstitial getPrevInterstitialAd() {
        return prevInterstitialAd;
    }

    public ApexAdxReward getPrevRewardAd() {
        return prevRewardAd;
    }

    public String getRewardId() {
        return rewardId;
    }

    public String getUserId() {
        return userId;
    }
}
