/*
 * NativeAd fills two roles. The instance built with the plugin binding owns the shared
 * "com.apexadx/native" channel. It routes each call by uniqId to a per-ad NativeAd, which
 * ApexAdxCoreAd creates on first use and drops after "release". A per-ad instance gets its channel
 * and request in setup. fetchAd loads through the SDK, and the load listener stores the result
 * through fillAd. isAvailable and fetchAppInfo read that stored data. showAd renders it into a
 * container that NativeAdView supplies, so setup, then a successful load, must come before showAd.
 */
package com.evvirio.apex_adx_plugin.feed;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evvirio.adx.ApexAdxNativeAd;
import com.evvirio.adx.ApexAdxNativeContainer;
import com.evvirio.adx.domain.ApexAdxNativeData;
import com.evvirio.adx.req.ApexAdxNativeRequest;
import com.evvirio.adx.req.ApexAdxRequest;
import com.evvirio.apex_adx_plugin.ApexAdxBaseAd;
import com.evvirio.apex_adx_plugin.ApexAdxCoreAd;
import com.evvirio.apex_adx_plugin.utils.ResourceUtil;
import com.velrilio.sdk.models.AdInfo;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.HashMap;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAd extends ApexAdxBaseAd implements MethodChannel.MethodCallHandler {

    private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
    private Activity activity;
    private MethodChannel channel;
    /**
     * The per-ad channel given in setup; every listener reports on it, while channel is the shared
     * dispatch channel.
     */
    private MethodChannel adChannel;

    /**
     * Registry of per-ad instances keyed by uniqId; only the binding constructor sets it, and
     * getAdInstance allows for it being null.
     */
    private ApexAdxCoreAd<ApexAdxBaseAd> ad;
    protected AdInfo adInfo;

    protected ApexAdxNativeAd nativeAd;
    /**
     * First entry of the last successful load; null before any load and again at the start of
     * every fetchAd.
     */
    protected ApexAdxNativeData nativeData;
    /**
     * Replaced on each showAd; the render listener resizes it and the dislike listener hides it.
     */
    protected ApexAdxNativeContainer nativeContainer;

    private ApexAdxNativeRequest nativeAdRequest;


    protected boolean isShowAd;


    /**
     * Plugin registration.
     */
    public NativeAd(Activity activity, FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.activity = activity;
        this.flutterPluginBinding = flutterPluginBinding;
        ResourceUtil.InitUtil(activity.getApplicationContext());

        this.ad = new ApexAdxCoreAd<>();
    }

    public NativeAd() {
    }

    @Override
    public void onAttachedToEngine() {
        this.channel = new MethodChannel(this.flutterPluginBinding.getBinaryMessenger(), "com.apexadx/native");
        this.channel.setMethodCallHandler(this);
    }

    public void onDetachedFromEngine() {
        if (this.ad != null) {
            this.ad.releaseAll();
        }
        if (this.channel != null) {
            this.channel.setMethodCallHandler(null);
        }
    }

    /**
     * Plugin possible method calls.
     */
    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        final String uniqId = call.argument("uniqId");
        String method = call.method;
        ApexAdxBaseAd adInstance = ad.getAdInstance(uniqId);
        // Releasing an unknown id just succeeds, rather than creating an ad only to tear it down
        // again.
        if (adInstance == null && "release".equals(method)) {
            result.success(null);
            return;
        }

        if (adInstance == null) {
            // Any other method with an unknown id creates a new instance from the call's
            // arguments.
            adInstance = ad.createAdInstance(NativeAd.class, getArguments(call.arguments), flutterPluginBinding,
                    ApexAdxCoreAd.AdType.Native, activity);
        }

        if (adInstance != null) {
            adInstance.excuted(call, result);//执行调用方法
        } else {
            result.error("AD_CREATE_FAILED", "Ad could not be created", null);
        }
        // The entry is removed only after the instance has run its own release, so its SDK
        // resources are freed first.
        if ("release".equals(method)) {
            ad.removeAdInstance(uniqId);
        }
    }

    /**
     * 加载广告
     */
    @Override
    public Object fetchAd(MethodCall call) {
        // Clearing first makes isAvailable report false while a load is pending, and after a load
        // whose list is empty.
        adInfo = null;
        nativeData = null;
        // The listener holds this instance so that onFeedAdLoad can hand the first result to
        // fillAd.
        nativeAd.loadNativeAd(new IApexAdxNativeAdLoadListener(adChannel, this));
        return null;
    }

    /**
     * 释放资源
     */
    private Object release(MethodCall call) {
        isShowAd = false;

        if (nativeAd != null) {
            nativeAd.destroy();
        }
        if (adChannel != null) {
            // Detaching the handler stops further calls from arriving on this ad's channel.
            adChannel.setMethodCallHandler(null);
        }
        return null;
    }

    /**
     * Returns a map of seven app fields, or null when nothing is loaded or the ad has no app info.
     */
    public Object fetchAppInfo(MethodCall call) {
        if (nativeData != null) {
            ApexAdxNativeData.AppInfo app = nativeData.getAppInfo();
            if (app != null) {
                HashMap<String, Object> result = new HashMap<>();
                result.put("appName", app.getAppName());
                result.put("developerName", app.getDeveloperName());
                result.put("appVersion", app.getAppVersion());
                result.put("privacyUrl", app.getPrivacyUrl());
                result.put("permissionInfoUrl", app.getPermissionInfoUrl());
                result.put("permissionInfo", app.getPermissionInfo());
                result.put("functionDescUrl", app.getFunctionDescUrl());

                return result;
            }
        }
        return null;
    }

    /**
     * 是否有加载到广告信息
     */
    @Override
    public Object isAvailable(MethodCall call) {
        return (nativeData == null) ? false : true;
    }

    /**
     * 获取请求成功的 adInfo 信息
     */
    public Object getAdInfo(MethodCall call) {
        // Returns the text form of adInfo, or null when it is not set.
        if (adInfo != null) {
            return adInfo.toString();
        }
        return null;
    }

    public void fillAd(ApexAdxNativeData data) {
        this.nativeData = data;
    }

    @Override
    public void setup(MethodChannel channel, ApexAdxRequest adxRequest, Activity activity) {
        // The base setup runs first, then the channel and request are kept. The request must be an
        // ApexAdxNativeRequest, or the cast throws ClassCastException.
        super.setup(channel, adxRequest, activity);
        this.adChannel = channel;
        this.nativeAdRequest = (ApexAdxNativeRequest) adxRequest;
        this.activity = activity;
        // Each setup builds a fresh SDK loader bound to this activity and request.
        this.nativeAd = new ApexAdxNativeAd(activity, this.nativeAdRequest);
    }

    @Override
    public ApexAdxBaseAd getAdInstance(String uniqId) {
        return (ad != null) ? ad.getAdInstance(uniqId) : null;
    }

    public void showAd(final ViewGroup container, JSONObject rootConfig) {

        ViewConfigItem root = null;
        if (rootConfig != null) {
            JSONObject rootView = null;
            try {
                // If there is no "rootView" object, the exception is only printed and
                // ViewConfigItem receives null.
                rootView = rootConfig.getJSONObject("rootView");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            root = new ViewConfigItem(rootView);
        }

        if (nativeContainer != null) {
            nativeContainer.removeAllViews();
            nativeContainer.setVisibility(View.VISIBLE);
        }

        // A new container is made on every call, so an earlier one stays wherever it was attached,
        // emptied.
        nativeContainer = new ApexAdxNativeContainer(activity);
        // The colour string goes through Color.parseColor (for example "#FF0000"); without one the
        // background is white.
        if (root != null && !TextUtils.isEmpty(root.getBackgroundColor()))
            nativeContainer.setBackgroundColor(Color.parseColor(root.getBackgroundColor()));
        else
            nativeContainer.setBackgroundColor(Color.WHITE);

        // Listeners are set before render so that the render result and a dislike reach this ad's
        // channel; the dislike listener gets the fresh container.
        nativeData.setInteractionListener(new IApexAdxNativeAdListener(this, adChannel));
        nativeData.setDislikeInteractionCallback(activity, new IApexAdxNativeDislikeListener(adChannel, nativeContainer));
        nativeData.render();
        View expressView = nativeData.getExpressAdView();
        nativeContainer.addView(expressView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The width fills the parent and the height wraps until onADRenderSuccess sets the exact
        // measured size.
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(nativeContainer, lps);
    }
}
