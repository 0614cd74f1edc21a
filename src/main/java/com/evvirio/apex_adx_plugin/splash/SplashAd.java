/*
 * Bridges a Flutter splash ad API to the SDK's splash view. One SplashAd, built with an activity
 * and a plugin binding, owns the "com.apexadx/splash" channel. It routes each call by its "uniqId"
 * argument to a per-ad instance kept in an ApexAdxCoreAd registry, creating that instance on first
 * use. A per-ad instance is configured through setup, which builds the SDK splash and a
 * full-screen container on the decor view. fetchAndDisplay and displayAd save the window
 * attributes that restoreNavigationBar reapplies when the ad closes.
 */
package com.evvirio.apex_adx_plugin.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.evvirio.adx.ApexAdxSplash;
import com.evvirio.adx.req.ApexAdxRequest;
import com.evvirio.adx.req.ApexAdxSplashRequest;
import com.evvirio.apex_adx_plugin.ApexAdxBaseAd;
import com.evvirio.apex_adx_plugin.ApexAdxCoreAd;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class SplashAd extends ApexAdxBaseAd implements MethodChannel.MethodCallHandler {
    /**
     * Registry of per-ad instances keyed by uniqId. It is set only by the two-argument
     * constructor, so it stays null in instances built with the no-argument one.
     */
    private ApexAdxCoreAd<ApexAdxBaseAd> ad;
    /**
     * Per-ad channel received in setup; the listener sends this ad's events on it, and release
     * unhooks it.
     */
    private MethodChannel adChannel;
    private MethodChannel channel;
    private Activity activity;
    private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
    private ApexAdxSplash splashAdView;
    /**
     * Window attributes saved just before the ad is shown, read back by restoreNavigationBar.
     */
    private WindowManager.LayoutParams layoutParams;
    public ViewGroup splashLY;
    private Map<String, Object> params;
    private ApexAdxSplashRequest splashAdRequest;

    /**
     * Leaves activity, binding and registry null; setup later fills activity, the channels it
     * uses, the SDK view and the container.
     */
    public SplashAd(){

    }

    public SplashAd(Activity activity, FlutterPlugin.FlutterPluginBinding flutterPluginBinding){
        this.activity = activity;
        this.flutterPluginBinding = flutterPluginBinding;
        this.ad = new ApexAdxCoreAd<ApexAdxBaseAd>();
    }

    @Override
    public Object fetchAd(MethodCall call) {
        // Uses the SDK view built in setup and loads without showing anything.
        splashAdView.loadAdOnly();
        return null;
    }

    public Object fetchAndDisplay(MethodCall call) {
        // The current window attributes are copied into a fresh object so that
        // restoreNavigationBar can reapply them after the ad closes.
        Window window = this.activity.getWindow();
        this.layoutParams = new WindowManager.LayoutParams();
        this.layoutParams.copyFrom(window.getAttributes());
        // splashLY is created in setup; when it is absent nothing is shown, and the method still
        // returns null.
        if(this.splashLY != null){
            splashAdView.loadAndShow(this.splashLY);
        }
        return null;
    }
    /**
     * Takes the same attribute snapshot as fetchAndDisplay, but passes the container to showAd
     * instead of loadAndShow.
     */
    public Object displayAd(MethodCall call) {
        Window window = this.activity.getWindow();
        this.layoutParams = new WindowManager.LayoutParams();
        this.layoutParams.copyFrom(window.getAttributes());
        if(this.splashLY != null){
            splashAdView.showAd(this.splashLY);
        }
        return null;
    }

    /**
     * Unhooks the per-ad channel first so no further Dart calls reach this instance, then removes
     * the container, then destroys the SDK view.
     */
    public Object release(MethodCall call) {
        if (this.adChannel != null) {
            this.adChannel.setMethodCallHandler(null);
        }
        removeSelf();
        if(this.splashAdView != null){
            this.splashAdView.destroy();
        }
        return null;
    }

    @Override
    public Object isAvailable(MethodCall call){
        return  splashAdView.isReady();
    }

    @Override
    public void onAttachedToEngine() {
        // The Dart side must use this same channel name for its calls to arrive here.
        this.channel = new MethodChannel(this.flutterPluginBinding.getBinaryMessenger(), "com.apexadx/splash");
        this.channel.setMethodCallHandler(this);
    }

    /**
     * Releases every registered per-ad instance before unhooking the shared channel.
     */
    public void onDetachedFromEngine() {
        if (this.ad != null) {
            this.ad.releaseAll();
        }
        if (this.channel != null) {
            this.channel.setMethodCallHandler(null);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        String uniqId = call.argument("uniqId");
        ApexAdxBaseAd base = this.ad.getAdInstance(uniqId);
        // A release for an unknown id succeeds with null and creates nothing, so repeating a
        // release is harmless.
        if(base == null && "release".equals(method)){
            result.success(null);
            return;
        }
        if(base == null) {
            // Any other call with an unknown id creates a Splash-type instance from the call's
            // arguments before handling it.
            base = this.ad.createAdInstance(SplashAd.class, ApexAdxBaseAd.getArguments(call.arguments), this.flutterPluginBinding , ApexAdxCoreAd.AdType.Splash , this.activity);
        }
        if(base != null) {
            base.excuted(call , result);
        }else{
            result.error("AD_CREATE_FAILED", "Ad could not be created" , null);
        }
        // After a release has been handled, the entry is dropped, so a later call with the same id
        // builds a fresh instance.
        if("release".equals(method)){
            this.ad.removeAdInstance(uniqId);
        }
    }

    @Override
    public void setup(MethodChannel adChannel, ApexAdxRequest adRequest, Activity activity) {
        super.setup(adChannel, adRequest , activity);
        this.splashAdRequest = (ApexAdxSplashRequest) adRequest;
        // Auto hiding is turned off on the request. The container is removed by removeSelf, either
        // from the close callback or from release.
        this.splashAdRequest.setDisableAutoHideAd(true);
        this.adChannel = adChannel;
        this.activity = activity;
        // The listener gets this instance and the per-ad channel, so it can send events and, on
        // close, restore the window and remove the container.
        this.splashAdView = new ApexAdxSplash(activity, this.splashAdRequest, new IApexAdxAdsSplashListener(this, adChannel));
        this.splashLY = new RelativeLayout(activity);
        // MATCH_PARENT both ways, so the container covers the whole decor view above the Flutter
        // content.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this.splashLY, layoutParams);
    }

    @Override
    public ApexAdxBaseAd getAdInstance(String uniqId) {
        // Returns null when the registry is absent, as it is in instances built with the
        // no-argument constructor.
        return this.ad != null ? this.ad.getAdInstance(uniqId) : null;
    }

    /**
     * Runs from both the close callback and release. It empties and hides the container, then
     * detaches it from the decor view. Any exception is ignored.
     */
    public void removeSelf() {
        try {
            if (this.splashLY != null) {
                this.splashLY.removeAllViews();
                this.splashLY.setVisibility(View.GONE);
            }
            ViewGroup decorView = (ViewGroup) this.activity.getWindow().getDecorView();
            if (decorView != null) {
                decorView.removeView(this.splashLY);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the snapshot taken by fetchAndDisplay or displayAd, so one of them must have run
     * before the ad closes.
     */
    public void restoreNavigationBar() {
        Window window = this.activity.getWindow();
        // FLAG_FULLSCREEN is cleared only when the saved attributes lacked it, then the full saved
        // set is reapplied.
        if ((this.layoutParams.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        window.setAttributes(this.layoutParams);
    }
}
