/*
 * Bridges a rewarded-video ad SDK to Flutter. A plugin-level object registers the
 * "com.apexadx/reward" channel and routes each call, by its "uniqId" argument, to a per-ad
 * instance kept in an ApexAdxCoreAd registry, creating one when none exists. A per-ad instance
 * builds its WMRewardAd in setup, which must run before fetchAd, displayAd or release touch it.
 * SDK callbacks reach private methods through the static helpers, which post events onto the main
 * looper; deliverEvent then drops them once the instance is released or has no channel. Error text
 * passes through SafeAdDiagnostics, so Flutter and the debug log only see category labels.
 */
package com.evvirio.apex_adx_plugin.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.evvirio.adx.req.ApexAdxRequest;
import com.evvirio.apex_adx_plugin.ApexAdxBaseAd;
import com.evvirio.apex_adx_plugin.ApexAdxCoreAd;
import com.velrilio.sdk.WMAdSourceStatusListener;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.reward.WMRewardAd;
import com.velrilio.sdk.reward.WMRewardAdListener;
import com.velrilio.sdk.reward.WMRewardAdRequest;
import com.velrilio.sdk.reward.WMRewardInfo;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.errors.Errors;

public class RewardVideoAd extends ApexAdxBaseAd implements MethodChannel.MethodCallHandler {

    /**
     * Plugin-level channel created in onAttachedToEngine; per-ad instances talk through adChannel
     * instead.
     */
    private MethodChannel channel;

    /**
     * Every event is posted here, so Flutter is invoked on the main thread whichever thread the
     * SDK calls back on; release clears anything still queued.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Registry of per-ad instances keyed by uniqId, used by the object that receives onMethodCall.
     */
    private final ApexAdxCoreAd<ApexAdxBaseAd> instances = new ApexAdxCoreAd<>();

    private Activity activity;

    private FlutterPlugin.FlutterPluginBinding binding;

    /**
     * Per-ad channel handed in by setup; set to null on release so late events are dropped.
     */
    private MethodChannel adChannel;

    private WMRewardAd reward;

    /**
     * Decided once in setup from the app's debuggable flag; gates every log line and the ad-source
     * listener.
     */
    private boolean diagnosticsEnabled;

    /**
     * Once true it stays true: diagnostics, event delivery, isAvailable and displayAd all refuse
     * to act.
     */
    private boolean released;

    /**
     * Set by fetchAd; 0 means no request has been made yet, and elapsed time is then logged as 0.
     */
    private long loadStartedAt;


    /**
     * Used for the plugin-level object; the binding is required later by onAttachedToEngine.
     */
    public RewardVideoAd(Activity activity, FlutterPlugin.FlutterPluginBinding binding) {
        this.activity = activity;
        this.binding = binding;
    }

    public RewardVideoAd() {
    }


    /**
     * Example: with loadStartedAt 1000 and a clock of 1250, the stage "loaded" logs "loaded
     * elapsed_ms=250 ". Math.max keeps a negative difference at 0.
     */
    private void diagnostic(String stage, String safeDetails) {
        if (!diagnosticsEnabled || released) {
            return;
        }
        long elapsedMs = loadStartedAt == 0L
                ? 0L
                : Math.max(0L, SystemClock.elapsedRealtime() - loadStartedAt);
        Log.d(
                "WarehouseReward",
                stage + " elapsed_ms=" + elapsedMs + " " + safeDetails
        );
    }

    /**
     * Deferring through the handler lets release cancel events that are still queued.
     */
    private void event(String event, final Object arguments) {
        main.post(() -> dispatchEvent(this, event, arguments));
    }

    /**
     * A null error gives code -1 and the "no description" message. Load and display failures both
     * reach Flutter as onAdFailedToLoad; the stage appears only in the log.
     */
    private void failure(WindMillError error, String stage) {
        int code = error == null ? -1 : error.getErrorCode();
        String message = SafeAdDiagnostics.message(error == null ? null : error.getMessage());
        diagnostic(stage, "code=" + code + " message=" + message);
        HashMap<String, Object> errorMap = new HashMap<>();
        errorMap.put(
                "code",
                code
        );
        errorMap.put(
                "message",
                message
        );
        event("onAdFailedToLoad", errorMap);
    }

    /**
     * A null adInfo logs network=-1; error details are added only when an error exists, with the
     * external code and message both filtered.
     */
    private void sourceDiagnostic(
            String stage,
            AdInfo adInfo,
            WMAdapterError error
    ) {
        if (!diagnosticsEnabled || released) {
            return;
        }
        StringBuilder details = new StringBuilder()
                .append("network=")
                .append(adInfo == null ? -1 : adInfo.getNetworkId());
        if (error != null) {
            details.append(" code=")
                    .append(error.getErrorCode())
                    .append(" externalCode=")
                    .append(SafeAdDiagnostics.externalCode(
                            error.getExternalErrorCode()
                    ))
                    .append(" message=")
                    .append(SafeAdDiagnostics.message(error.getMessage()));
        }
        diagnostic("source_" + stage, details.toString());
    }

    /**
     * Runs on the main looper; this is the last check, so an event posted just before release is
     * still discarded.
     */
    private void deliverEvent(String event, Object arguments) {
        if (released || adChannel == null) {
            return;
        }
        adChannel.invokeMethod(event, arguments, null);
    }

    @Override
    public void setup(MethodChannel channel, ApexAdxRequest request, Activity activity) {
        this.activity = activity;
        this.adChannel = channel;
        // Diagnostics are only logged in debuggable builds.
        diagnosticsEnabled = activity != null
                && (activity.getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Options are copied into a new map, so adding AD_BTD never changes the request's own map.
        HashMap<String, Object> options = new HashMap<>();
        if (request.getOptions() != null) {
            options.putAll(request.getOptions());
        }
        // A caller-supplied AD_BTD is kept; otherwise each setup call gets a fresh random UUID.
        if (!options.containsKey("AD_BTD")) {
            options.put(
                    "AD_BTD",
                    UUID.randomUUID().toString()
            );
        }
        reward = new WMRewardAd(
                activity,
                new WMRewardAdRequest(
                        request.getPlacementId(),
                        request.getUserId(),
                        options
                )
        );
        // The per-source bidding and loading listener is attached only in debuggable builds, where
        // it only writes log lines.
        if (diagnosticsEnabled) {
            reward.setAdSourceStatusListener(new WMAdSourceStatusListener() {
                @Override
                public void onAdSourceBiddingStart(AdInfo adInfo) {
                    logSourceDiagnostic(
                            RewardVideoAd.this,
                            "bidding_start",
                            adInfo,
                            null
                    );
                }

                @Override
                public void onAdSourceBiddingFailed(
                        AdInfo adInfo,
                        WMAdapterError error
                ) {
                    logSourceDiagnostic(
                            RewardVideoAd.this,
                            "bidding_failed",
                            adInfo,
                            error
                    );
                }

                @Override
                public void onAdSourceBiddingSuccess(AdInfo adInfo) {
                    logSourceDiagnostic(
                            RewardVideoAd.this,
                            "bidding_success",
                            adInfo,
                            null
                    );
                }

                @Override
                public void onAdSourceLoadStart(AdInfo adInfo) {
                    logSourceDiagnostic(
                            RewardVideoAd.this,
                            "load_start",
                            adInfo,
                            null
                    );
                }

                @Override
                public void onAdSourceLoadFailed(
                        AdInfo adInfo,
                        WMAdapterError error
                ) {
                    logSourceDiagnostic(
                            RewardVideoAd.this,
                            "load_failed",
                            adInfo,
                            error
                    );
                }

                @Override
                public void onAdSourceLoadSuccess(AdInfo adInfo) {
                    logSourceDiagnostic(
                            RewardVideoAd.this,
                            "load_success",
                            adInfo,
                            null
                    );
                }
            });
        }

        reward.setRewardedAdListener(new WMRewardAdListener() {

            @Override
            public void onVideoAdLoadSuccess(String id) {

                // Logs time since the last fetchAd before telling Flutter the ad is loaded.
                logDiagnostic(RewardVideoAd.this, "loaded");
                sendEvent(RewardVideoAd.this, "onAdLoaded", null);

            }

            @Override
            public void onVideoAdPlayStart(AdInfo adInfo) {
                logDiagnostic(RewardVideoAd.this, "displayed");
                sendEvent(RewardVideoAd.this, "onAdDisplayed", null);

            }

            @Override
            public void onVideoAdPlayError(WindMillError windMillError, String id) {
                sendFailure(RewardVideoAd.this, windMillError, "display_failed");

            }

            @Override
            public void onVideoAdPlayEnd(AdInfo adInfo) {

                sendEvent(RewardVideoAd.this, "onVideoCompleted", null);

            }

            @Override
            public void onVideoAdClicked(AdInfo adInfo) {
                sendEvent(RewardVideoAd.this, "onAdTapped", null);

            }

            @Override
            public void onVideoAdClosed(AdInfo adInfo) {

                sendEvent(RewardVideoAd.this, "onAdDismissed", null);

            }

            @Override
            public void onVideoAdLoadError(WindMillError windMillError, String id) {
                sendFailure(RewardVideoAd.this, windMillError, "load_failed");

            }

            @Override
            public void onVideoRewarded(AdInfo adInfo, WMRewardInfo info) {
                // A reward starts as granted only when trans_id is non-null and not blank.
                HashMap<String, Object> result = new HashMap<>();
                boolean isReward = info != null && info.getTrans_id() != null
                        && !info.getTrans_id().trim().isEmpty();
                Map<String, Object> custom = info == null ? null : info.getCustomData();
                // Example: trans_id "t1" with rewardVerify "false" gives isReward false and
                // errorCode 10111; with rewardVerify absent or "TRUE", isReward stays true.
                if (custom != null) {
                    // Custom data can only revoke the reward, never grant it.
                    if (custom.containsKey("rewardVerify")
                            && !"true".equalsIgnoreCase(
                                    String.valueOf(custom.get("rewardVerify"))
                            )) {
                        isReward = false;
                    }
                    // String.valueOf makes an Integer or a String value of 10111 both match; a
                    // missing key becomes "null" and does not match.
                    if ("10111".equals(String.valueOf(custom.get("errorCode")))) {
                        isReward = false;
                    }
                }
                // trans_id can still be null here when info exists but carries none; errorMsg is
                // always sent empty.
                result.put(
                        "trans_id",
                        info == null ? "" : info.getTrans_id()
                );
                result.put(
                        "isReward",
                        isReward
                );
                result.put(
                        "errorCode",
                        isReward ? 0 : 10111
                );
                result.put(
                        "errorMsg",
                        ""
                );
                sendEvent(RewardVideoAd.this, "onRewardGranted", result);
            }
        });
    }

    @Override
    public Object fetchAd(MethodCall methodCall) {
        // Restarts the elapsed-time clock for every request, including ones answered from a ready
        // ad.
        loadStartedAt = SystemClock.elapsedRealtime();
        diagnostic("request", "");
        // An ad that is already ready is reported through the same posted event path instead of
        // being loaded again.
        if (reward.isReady()) {
            event("onAdLoaded", null);
        } else {
            reward.loadAd();
        }
        return null;
    }

    /**
     * Checks run in order and short-circuit, so show is only attempted on a live, non-finishing
     * activity; a refused show raises the same "Ad unavailable" error.
     */
    public Object displayAd(MethodCall methodCall) {
        if (released || activity == null || activity.isFinishing()
                || activity.isDestroyed()
                || !reward.show(activity, new HashMap<>())) {
            Errors.raise("Ad unavailable");
        }
        return null;
    }

    @Override
    public Object isAvailable(MethodCall methodCall) {
        // Returns false rather than failing before setup or after release.
        return !released && reward != null && reward.isReady();
    }

    public Object release(MethodCall methodCall) {
        // Marks released first, so callbacks arriving during destroy are already filtered out.
        released = true;
        if (reward != null) {
            reward.destroy();
        }
        reward = null;
        // Drops every queued event from this handler so nothing reaches Flutter after release.
        main.removeCallbacksAndMessages(null);
        adChannel = null;
        return null;
    }

    @Override
    public void onAttachedToEngine() {
        // Requires the two-argument constructor; a null binding fails here.
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.apexadx/reward");
        channel.setMethodCallHandler(this);
    }

    public void onDetachedFromEngine() {
        // Unregisters the handler before releasing all instances, so no new calls create instances
        // during teardown.
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        instances.releaseAll();
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        String uniqId = methodCall.argument("uniqId");
        String method = methodCall.method;
        ApexAdxBaseAd instance = instances.getAdInstance(uniqId);
        // A release for an unknown uniqId succeeds as a no-op, so repeating a release is harmless.
        if (instance == null && "release".equals(method)) {
            result.success(null);
            return;
        }
        // Any other call with an unknown uniqId creates the instance from the call's arguments
        // first.
        if (instance == null) {
            Map<String, Object> map = ApexAdxBaseAd.getArguments(
                    methodCall.arguments
            );
            instance = instances
                    .createAdInstance(
                            RewardVideoAd.class,
                            map,
                            binding,
                            ApexAdxCoreAd.AdType.Reward,
                            activity
                    );
        }
        if (instance == null) {
            result.error("AD_CREATE_FAILED", "Ad could not be created", null);
            return;
        }
        instance.excuted(methodCall, result);
        // The instance is removed only after its release call has run.
        if ("release".equals(method)) {
            instances.removeAdInstance(uniqId);
        }
    }

    /**
     * These static entry points let the anonymous SDK listeners reach this instance's private
     * methods.
     */
    public static void sendEvent(
            RewardVideoAd instance,
            String event,
            HashMap result
    ) {
        instance.event(event, result);
    }

    public static void sendFailure(
            RewardVideoAd instance,
            WindMillError error,
            String stage
    ) {
        instance.failure(error, stage);
    }

    public static void logDiagnostic(
            RewardVideoAd instance,
            String message
    ) {
        instance.diagnostic(message, "");
    }

    public static void logSourceDiagnostic(
            RewardVideoAd instance,
            String stage,
            AdInfo adInfo,
            WMAdapterError error
    ) {
        instance.sourceDiagnostic(stage, adInfo, error);
    }

    public static void dispatchEvent(
            RewardVideoAd instance,
            String event,
            Object arguments
    ) {
        instance.deliverEvent(event, arguments);
    }

}
