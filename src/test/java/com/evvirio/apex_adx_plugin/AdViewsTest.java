/*
 * Drives the banner and native ads end to end from the Dart side. Each ad is fetched by uniqId on
 * its base channel, checked, shown in a platform view built by the registered factory, and
 * released. Its callbacks arrive on a channel named from the base channel, a dot and the uniqId.
 * The preload test instead watches the "ApexAdx" log, because that work finishes outside the main
 * looper and must be waited for in real time.
 */
package com.evvirio.apex_adx_plugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evvirio.adx.ApexAdxBanner;
import com.evvirio.adx.ApexAdxNativeContainer;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistryImpl;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdViewsTest extends AdTestBase {
    /**
     * Builds the view as Flutter would, from the factory registered for viewType with the creation
     * params as a JSONObject. It then attaches the view to the activity's content and idles, so
     * the display callbacks posted on attach have run before the test reads them.
     */
    private PlatformView view(String viewType, int id, String json) throws Exception {
        PlatformViewRegistryImpl registry = activity.getFlutterEngine().getPlatformViewRegistry();
        PlatformView view = registry.getFactory(viewType).create(activity, id, new JSONObject(json));
        activity.addContentView(view.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(getMainLooper()).idle();
        return view;
    }

    @Test
    public void bannerLoadsAndShowsInItsPlatformView() throws Exception {
        String b1 = "com.apexadx/banner.b1";
        // Width and height go in as doubles, the form Dart numbers arrive in.
        call("com.apexadx/banner", "fetchAd", Map.of("uniqId", "b1", "request", Map.of("pid", "p"), "width", 320.0,
                "height", 50.0));
        // Before any view exists, onAdLoaded reports a size of 0 by 0 as floats.
        assertEquals(Map.of("width", 0f, "height", 0f), argsOf(b1, "onAdLoaded"));
        assertEquals(true, call("com.apexadx/banner", "isAvailable", Map.of("uniqId", "b1")).value);
        PlatformView view = view(ApexAdxAdsPlugin.ApexAdxBannerAdViewId, 1, "{uniqId:'b1'}");
        FrameLayout frame = (FrameLayout) view.getView();
        assertTrue(frame.getChildAt(0) instanceof ApexAdxBanner);
        // onAdDisplayed comes only once the banner is attached. Its height equals the requested
        // 50, while the width is the measured one and only has to be positive.
        Map<?, ?> shown = (Map<?, ?>) argsOf(b1, "onAdDisplayed");
        assertEquals(50f, shown.get("height"));
        assertTrue((Float) shown.get("width") > 0);
        // Disposing the platform view detaches the banner from its frame.
        view.dispose();
        assertEquals(0, frame.getChildCount());
        // This request differs from b1's by an integer width and a missing height, and the fetch
        // is answered with error code AD_CREATE_FAILED rather than a value.
        assertEquals("AD_CREATE_FAILED", call("com.apexadx/banner", "fetchAd", Map.of("uniqId", "b2",
                "request", Map.of("pid", "p"), "width", 320)).error);
        call("com.apexadx/banner", "release", Map.of("uniqId", "b1"));
        assertEquals(false, call("com.apexadx/banner", "isAvailable", Map.of("uniqId", "b1", "width", 1.0)).value);
    }

    @Test
    public void nativeAdLoadsRendersAndIsDisliked() throws Exception {
        String n1 = "com.apexadx/native.n1";
        // The same argument map serves every call for n1. The app name and developer name sit
        // under request.options.
        Map<String, Object> fetch = Map.of("uniqId", "n1", "request", Map.of("pid", "p",
                "options", Map.of("appName", "A", "developerName", "D")), "width", 300.0);
        assertEquals(false, call("com.apexadx/native", "isAvailable", fetch).value);
        call("com.apexadx/native", "fetchAd", fetch);
        // Fetching alone emits only onAdLoaded; the display and render events wait for a view.
        assertEquals(List.of("onAdLoaded"), events(n1));
        assertEquals(true, call("com.apexadx/native", "isAvailable", fetch).value);
        Map<?, ?> app = (Map<?, ?>) call("com.apexadx/native", "fetchAppInfo", fetch).value;
        // fetchAppInfo answers with seven entries, two of which echo the options passed in the
        // request.
        assertEquals(7, app.size());
        assertEquals(List.of("A", "D"), List.of(app.get("appName"), app.get("developerName")));
        assertNull(call("com.apexadx/native", "getAdInfo", fetch).value);
        assertEquals("AD_CREATE_FAILED", call("com.apexadx/native", "fetchAd", Map.of("uniqId", "n2")).error);

        // rootView.backgroundColor "#FF0000" becomes the container's background, which equals
        // Color.RED.
        FrameLayout frame = (FrameLayout) view(ApexAdxAdsPlugin.ApexAdxFeedAdViewId, 2,
                "{uniqId:'n1', rootView:{backgroundColor:'#FF0000'}}").getView();
        ApexAdxNativeContainer container = (ApexAdxNativeContainer) frame.getChildAt(0);
        assertEquals(Color.RED, ((ColorDrawable) container.getBackground()).getColor());
        Map<?, ?> rendered = (Map<?, ?>) argsOf(n1, "onRendered");
        assertTrue((Integer) rendered.get("height") > 0);
        // The width reported in onRendered is the container's layout width; the height only has to
        // be positive.
        assertEquals(rendered.get("width"), container.getLayoutParams().width);
        assertEquals(List.of("onAdLoaded", "onAdDisplayed", "onRendered"), events(n1));
        ((ViewGroup) container.getChildAt(0)).findViewWithTag("dislike").performClick();
        assertEquals(Map.of("reason", "not interested"), argsOf(n1, "onDisliked"));
        assertEquals(View.GONE, container.getVisibility());

        // The already shown n1 can back a second view. Without rootView, the container's
        // background falls back to white.
        FrameLayout plain = (FrameLayout) view(ApexAdxAdsPlugin.ApexAdxFeedAdViewId, 3, "{uniqId:'n1'}").getView();
        assertEquals(Color.WHITE, ((ColorDrawable) plain.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void preloadLoadsEachConfiguredIdAndRetriesOnce() throws Exception {
        ApexAdxAdPrevLoad preload = ApexAdxAdPrevLoad.instance();
        // With a blank reward id and empty interstitial and full-screen ids, only the reward ad is
        // attempted. It fails, is retried exactly once (the retry line carries the count 1), and
        // fails again. That gives two error lines and no other preload line.
        preload.startAdPrevLoad(" ", "", "", "u", activity);
        awaitPreload(() -> preloadLogs("预加载 onVideoAdLoadError").size() == 2);
        assertEquals(List.of("失败重试：1"), preloadLogs("失败重试"));
        assertEquals(2, preloadLogs("预加载 ").size());

        // The expected five preload lines include the two failure lines above, because the log is
        // cleared only between tests. The other three are the success lines of the three ad types.
        preload.startAdPrevLoad("r", "i", "f", "u", activity);
        awaitPreload(() -> preloadLogs("预加载 ").size() == 5);
        assertTrue(preloadLogs("预加载 ").containsAll(List.of("预加载 onVideoAdLoadSuccess",
                "预加载 onInterstitialAdLoadSuccess", "预加载 fullScreen onLoadSuccess")));
        assertTrue(preload.getPrevRewardAd().isReady() && preload.getPrevInterstitialAd().isAdReady()
                && preload.getPrevFullScreenAd().isAdReady());
    }

    /** This test's log lines of the preload (the log is cleared between tests) that start with prefix. */
    private static List<String> preloadLogs(String prefix) {
        return ShadowLog.getLogsForTag("ApexAdx").stream().map(l -> l.msg).filter(m -> m.startsWith(prefix)).toList();
    }

    private static void awaitPreload(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Waits up to 250 rounds of 20 ms, about five seconds, idling the main looper each round
        // so callbacks posted by background work get delivered. On timeout it returns quietly and
        // leaves the failure to the assertions that follow.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // A last idle delivers anything posted just as the condition turned true.
        shadowOf(getMainLooper()).idle();
    }
}
