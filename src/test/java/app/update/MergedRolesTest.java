/*
 * Tests several small callback classes: an animator listener that drives a view's alpha,
 * ProgressTracker used both as a list cursor and as a bottom-sheet state setter, and two runnables
 * that forward web view events to Dart over Pigeon channels. The Dart-bound tests record sent
 * messages on a DartExecutor. They require a proxy to be registered in the instance manager before
 * anything is sent.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.view.View;
import android.webkit.WebView;

import app.overlay.FadingOverlay;
import app.util.RunnableDispatch;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webview.JsChannelApi;
import webview.JsMessageChannel;
import webview.ProxyRegistrar;
import webview.WebViewClientApi;
import webview.WebViewClientProxy;

@RunWith(RobolectricTestRunner.class)
public class MergedRolesTest {
    /**
     * Channel prefix that every expected Pigeon message name starts with.
     */
    private static final String PIGEON = "dev.flutter.pigeon.webview_flutter_android.";

    @Test
    public void fadingOverlayFollowsTheAnimatedValue() {
        View content = new View(RuntimeEnvironment.getApplication());
        content.setAlpha(0f);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        // The listener is built with 1 and a FadingOverlay, and the assertions show it copies the
        // animated value straight into the content's alpha.
        animator.addUpdateListener(new ValueUpdateListener(1, new FadingOverlay(content)));
        // At a quarter of the animation the alpha must equal the animated value exactly and be
        // above zero, not merely lie somewhere in range.
        animator.setCurrentFraction(0.25f);
        assertEquals((Float) animator.getAnimatedValue(), content.getAlpha(), 0f);
        assertTrue(content.getAlpha() > 0f);
        animator.setCurrentFraction(1f);
        assertEquals(1f, content.getAlpha(), 0f);
    }

    @Test
    public void progressTrackerCursor() {
        assertTrue(new ProgressTracker(new ArrayList<>(Collections.singletonList("x")), 0).hasMore());
        assertFalse(new ProgressTracker(new ArrayList<>(), 0).hasMore());
    }

    @Test
    public void progressTrackerSetsTheBottomSheetState() {
        View view = new View(RuntimeEnvironment.getApplication());
        BottomSheetBehavior<View> behavior = new BottomSheetBehavior<>();
        // perform returns true and leaves the behavior in the state passed to the constructor.
        assertTrue(new ProgressTracker(behavior, BottomSheetBehavior.STATE_EXPANDED).perform(view, null));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());
        // The sheet is made hideable first, because BottomSheetBehavior does not accept
        // STATE_HIDDEN on a sheet that is not hideable.
        behavior.setHideable(true);
        new ProgressTracker(behavior, BottomSheetBehavior.STATE_HIDDEN).perform(view, null);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, behavior.getState());
    }

    @Test
    public void visitedHistoryGoesToDartOnlyForARegisteredClient() {
        DartExecutor dart = new DartExecutor();
        ProxyRegistrar registrar = new ProxyRegistrar(dart);
        WebViewClientProxy client = new WebViewClientProxy(new WebViewClientApi(registrar));
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // Both the client and the web view are registered so the message can carry their instance
        // ids, which the expected arguments hold in order before the URL and the isReload flag of
        // doUpdateVisitedHistory.
        long clientId = registrar.instanceManager.addHostCreatedInstance(client);
        long webViewId = registrar.instanceManager.addHostCreatedInstance(webView);
        new UpdateResultRunnable(client, webView, "about:blank", true).run();
        assertEquals(1, dart.sent.size());
        assertEquals(PIGEON + "WebViewClient.doUpdateVisitedHistory", dart.sent.get(0).channel);
        assertEquals("[" + clientId + "," + webViewId + ",\"about:blank\",true]", dart.sent.get(0).arguments);
        // A second proxy that was never registered sends nothing, so the count stays at 1.
        new UpdateResultRunnable(new WebViewClientProxy(new WebViewClientApi(registrar)), webView, "about:blank", true).run();
        assertEquals(1, dart.sent.size());
    }

    @Test
    public void javaScriptChannelMessageGoesToDartOnlyForARegisteredChannel() {
        DartExecutor dart = new DartExecutor();
        ProxyRegistrar registrar = new ProxyRegistrar(dart);
        JsMessageChannel channel = new JsMessageChannel(new JsChannelApi(registrar));
        long channelId = registrar.instanceManager.addHostCreatedInstance(channel);
        // 99 is passed in but does not appear in the sent arguments, which hold just the channel
        // id and the message.
        new RunnableDispatch(channel, 99, "hello").run();
        assertEquals(1, dart.sent.size());
        assertEquals(PIGEON + "JavaScriptChannel.postMessage", dart.sent.get(0).channel);
        assertEquals("[" + channelId + ",\"hello\"]", dart.sent.get(0).arguments);
        new RunnableDispatch(new JsMessageChannel(new JsChannelApi(registrar)), 99, "hello").run();
        // As with the web view client, a channel missing from the instance manager produces no
        // message.
        assertEquals(1, dart.sent.size());
    }
}
