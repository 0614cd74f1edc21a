/*
 * Drives the ad plugin through its Flutter method channels, using AdTestBase's activity, dart
 * messenger and its call, events and argsOf helpers. Each ad type has its own channel, and results
 * come back as messages on a per-ad channel named after the type channel plus "." and the uniqId,
 * so tests check the order of events for one uniqId. The tests cover setup on the main channel and
 * how handlers and view factories follow activity attach and detach. They also cover the load,
 * show, dismiss and release paths of splash, interstitial and reward ads, plus reward grants and
 * the diagnostics logged on a failed load.
 */
package com.evvirio.apex_adx_plugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.evvirio.adx.ApexAdx;
import com.wellelor.lang.xqc.MainActivity;

import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.plugin.platform.PlatformViewRegistryImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class AdPluginTest extends AdTestBase {
    /**
     * Per-type handlers, which are expected only while an activity is attached.
     */
    private static final String[] TYPE_CHANNELS = {"com.apexadx/reward", "com.apexadx/interstitial",
            "com.apexadx/splash", "com.apexadx/banner", "com.apexadx/native"};

    /**
     * Builds the argument map most ad calls take: uniqId at the top, with pid, userId u and
     * options under request.
     */
    private static Map<String, Object> ad(String uniqId, String pid, Map<String, Object> options) {
        return Map.of("uniqId", uniqId, "request", Map.of("pid", pid, "userId", "u", "options", options));
    }

    @Test
    public void setupCallsOnTheMainChannel() {
        Reply setup = call("com.apexadx.ad", "setup", Map.of("appId", "a1", "rewardId", "r", "interstitialId", "i",
                "fullScreenId", "f", "userId", "u", "personalized", true));
        ApexAdx sdk = ApexAdx.getInstance();
        assertNull(setup.error);
        assertEquals("a1", sdk.appId);
        assertSame(activity.getApplication(), sdk.application);
        // personalized true turns on personalized ads; adult content must also end up on and debug
        // off.
        assertTrue(sdk.adultContentEnabled && sdk.personalizedAdvertisingEnabled && !sdk.debugEnabled);
        assertSame(activity.getApplication(), ApexAdxApp.getInstance().getsContext());
        assertTrue(ShadowLog.getLogsForTag("ApexAdx").stream().anyMatch(l -> l.msg.equals("rewardId: r")));

        // setupCsj answers false, and setBundleId succeeds with no arguments.
        assertEquals(false, call("com.apexadx.ad", "setupCsj", null).value);
        assertNull(call("com.apexadx.ad", "setBundleId", null).error);
        call("com.apexadx.ad", "setGDPRStatus", Map.of("status", "1"));
        assertTrue(ShadowLog.getLogsForTag("ApexAdxLog").stream().anyMatch(l -> l.msg.equals("GDPR status: 1")));
        call("com.apexadx.ad", "setPersonalized", Map.of("enabled", false));
        assertFalse(sdk.personalizedAdvertisingEnabled);
        // With the flag already false, an empty map must not turn it back on.
        call("com.apexadx.ad", "setPersonalized", Map.of());
        assertFalse(sdk.personalizedAdvertisingEnabled);
        // Unknown methods on the main channel answer notImplemented.
        assertTrue(call("com.apexadx.ad", "foo", null).notImplemented);
    }

    @Test
    public void pluginFollowsTheActivity() {
        PlatformViewRegistryImpl registry = activity.getFlutterEngine().getPlatformViewRegistry();
        for (String channel : TYPE_CHANNELS) {
            assertNotNull(channel, dart.getMethodCallHandler(channel));
        }
        assertNotNull(dart.getMethodCallHandler("com.apexadx.ad"));
        assertNotNull(registry.getFactory(ApexAdxAdsPlugin.ApexAdxFeedAdViewId));
        ActivityControlSurface surface = activity.getFlutterEngine().getActivityControlSurface();

        // A config-change detach must remove every per-type handler.
        surface.detachFromActivityForConfigChanges();
        for (String channel : TYPE_CHANNELS) {
            assertNull(channel, dart.getMethodCallHandler(channel));
        }
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reattaching to a new activity must bring the handlers back.
        surface.attachToActivity(next);
        // The banner factory registered at the first attach now serves the new helpers and activity.
        call("com.apexadx/banner", "fetchAd", Map.of("uniqId", "b9", "request", Map.of("pid", "p"),
                "width", 320.0, "height", 50.0));
        assertEquals(List.of("onAdLoaded"), events("com.apexadx/banner.b9"));
        FrameLayout view = (FrameLayout) registry.getFactory(ApexAdxAdsPlugin.ApexAdxBannerAdViewId)
                .create(next, 1, Map.of("uniqId", "b9")).getView();
        assertEquals(1, view.getChildCount());
        assertSame(next, view.getContext());

        // A full detach removes the type handlers, while the main channel handler stays until the
        // engine is destroyed.
        surface.detachFromActivity();
        assertNull(dart.getMethodCallHandler("com.apexadx/splash"));
        activity.getFlutterEngine().destroy();
        assertNull(dart.getMethodCallHandler("com.apexadx.ad"));
    }

    @Test
    public void splashLoadsShowsClosesAndReleases() {
        String s1 = "com.apexadx/splash.s1";
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int decorChildren = decor.getChildCount();
        // Releasing a uniqId that was never fetched returns no error and adds nothing to the decor
        // view.
        assertNull(call("com.apexadx/splash", "release", Map.of("uniqId", "s0")).error);
        assertEquals(decorChildren, decor.getChildCount());

        Map<String, Object> fetch = Map.of("uniqId", "s1", "request", Map.of("pid", "p1"), "title", "T");
        assertNull(call("com.apexadx/splash", "fetchAd", fetch).error);
        assertEquals(List.of("onAdLoaded"), events(s1));
        // A fetched splash adds its overlay as the next child of the decor view.
        ViewGroup overlay = (ViewGroup) decor.getChildAt(decorChildren);
        assertTrue(overlay instanceof RelativeLayout);
        assertEquals(true, call("com.apexadx/splash", "isAvailable", fetch).value);
        // The window flags are saved so that after dismissal the test can show that displaying
        // left none of them changed.
        int flags = activity.getWindow().getAttributes().flags;
        call("com.apexadx/splash", "displayAd", fetch);
        assertEquals(List.of("onAdLoaded", "onAdDisplayed"), events(s1));
        assertEquals(1, overlay.getChildCount());
        // Advancing the paused looper by 5 s lets the splash close itself, which removes the
        // overlay from the decor view.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("onAdLoaded", "onAdDisplayed", "onAdDismissed"), events(s1));
        assertNull(overlay.getParent());
        assertEquals(flags, activity.getWindow().getAttributes().flags);

        // fetchAndDisplay does the load and the show in one call.
        call("com.apexadx/splash", "fetchAndDisplay", Map.of("uniqId", "s2", "request", Map.of("pid", "p1")));
        assertEquals(List.of("onAdLoaded", "onAdDisplayed"), events("com.apexadx/splash.s2"));
        // An empty pid must fail the load with this code and message instead of loading.
        call("com.apexadx/splash", "fetchAd", Map.of("uniqId", "s3", "request", Map.of("pid", "")));
        assertEquals(Map.of("code", 40001, "message", "config error: placement id is empty"),
                argsOf("com.apexadx/splash.s3", "onAdFailedToLoad"));
        // Unknown methods on a type channel answer with the AD_METHOD_FAILED error, unlike the
        // main channel's notImplemented.
        assertEquals("AD_METHOD_FAILED", call("com.apexadx/splash", "bogus", fetch).error);
        call("com.apexadx/splash", "release", fetch);
        assertEquals(false, call("com.apexadx/splash", "isAvailable", fetch).value);
    }

    @Test
    public void interstitialLoadsAndShows() {
        Map<String, Object> i1 = ad("i1", "p", Map.of());
        // Showing before any fetch must fail.
        assertEquals("AD_METHOD_FAILED", call("com.apexadx/interstitial", "displayAd", i1).error);
        call("com.apexadx/interstitial", "fetchAd", i1);
        assertEquals(true, call("com.apexadx/interstitial", "isAvailable", i1).value);
        assertNull(call("com.apexadx/interstitial", "displayAd", i1).error);
        // The events are already present without idling, so one displayAd runs the whole show
        // through to dismissal.
        assertEquals(List.of("onAdLoaded", "onAdDisplayed", "onVideoCompleted", "onAdDismissed"),
                events("com.apexadx/interstitial.i1"));
        call("com.apexadx/interstitial", "fetchAd", i1);
        call("com.apexadx/interstitial", "release", i1);
        // After a second fetch, release must leave nothing available.
        assertEquals(false, call("com.apexadx/interstitial", "isAvailable", i1).value);
    }

    @Test
    public void rewardIsGrantedUnlessTheCallerRevokesIt() {
        Map<String, Object> r1 = ad("r1", "p", Map.of());
        assertEquals("AD_METHOD_FAILED", call("com.apexadx/reward", "displayAd", r1).error);
        call("com.apexadx/reward", "fetchAd", r1);
        call("com.apexadx/reward", "fetchAd", r1);
        assertEquals(true, call("com.apexadx/reward", "isAvailable", r1).value);
        assertNull(call("com.apexadx/reward", "displayAd", r1).error);
        // Two fetches give two onAdLoaded events but only one show.
        assertEquals(List.of("onAdLoaded", "onAdLoaded", "onAdDisplayed", "onRewardGranted", "onVideoCompleted",
                "onAdDismissed"), events("com.apexadx/reward.r1"));
        Map<?, ?> granted = (Map<?, ?>) argsOf("com.apexadx/reward.r1", "onRewardGranted");
        // A granted reward carries isReward true, errorCode 0 and an empty errorMsg.
        assertEquals(Arrays.asList(true, 0, ""), Arrays.asList(granted.get("isReward"), granted.get("errorCode"),
                granted.get("errorMsg")));
        assertEquals(36, ((String) granted.get("trans_id")).length());

        // Each option set on its own must make the grant fail: rewardVerify false, the errorCode
        // option, or a blank trans_id all report isReward false with errorCode 10111.
        for (Map<String, Object> options : List.of(Map.<String, Object>of("rewardVerify", "false"),
                Map.<String, Object>of("errorCode", 10111), Map.<String, Object>of("trans_id", " "))) {
            // Clears the messages recorded so far, so each round is checked on its own.
            dart.sent.clear();
            call("com.apexadx/reward", "fetchAd", ad("r2", "p", options));
            call("com.apexadx/reward", "displayAd", ad("r2", "p", options));
            call("com.apexadx/reward", "release", ad("r2", "p", options));
            granted = (Map<?, ?>) argsOf("com.apexadx/reward.r2", "onRewardGranted");
            assertEquals(Arrays.asList(false, 10111), Arrays.asList(granted.get("isReward"), granted.get("errorCode")));
        }
    }

    @Test
    public void rewardFailureReleaseAndDiagnostics() {
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        call("com.apexadx/reward", "fetchAd", ad("r3", "", Map.of()));
        // On the reward channel an empty pid gives the same code as splash but the message
        // Configuration error.
        assertEquals(Map.of("code", 40001, "message", "Configuration error"),
                argsOf("com.apexadx/reward.r3", "onAdFailedToLoad"));
        call("com.apexadx/reward", "fetchAd", ad("r4", "p", Map.of()));
        call("com.apexadx/reward", "fetchAd", ad("r4", "p", Map.of()));
        List<String> lines = ShadowLog.getLogsForTag("WarehouseReward").stream().map(l -> l.msg).toList();
        assertTrue(lines.toString(), lines.contains("request elapsed_ms=0 "));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("source_load_failed ")
                && l.endsWith("network=0 code=40001 externalCode=40001 message=Configuration error")));
        // The two r4 fetches must each log their own source_load_start line.
        assertEquals(2, lines.stream().filter(l -> l.startsWith("source_load_start ")).count());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("loaded elapsed_ms=")));
        // The splash wording for an empty pid must not appear in the reward log.
        assertFalse(lines.toString().contains("placement id is empty"));

        // Released before the SDK answers: the load's events are dropped.
        dart.call("com.apexadx/reward", new io.flutter.plugin.common.MethodCall("fetchAd", ad("r5", "p", Map.of())),
                new Reply());
        call("com.apexadx/reward", "release", ad("r5", "p", Map.of()));
        assertEquals(List.of(), events("com.apexadx/reward.r5"));
        assertEquals(false, call("com.apexadx/reward", "isAvailable", ad("r5", "p", Map.of())).value);
    }
}
