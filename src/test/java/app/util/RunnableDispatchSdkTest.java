package app.util;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.provider.FontsContract;
import android.view.View;
import android.widget.FrameLayout;

import com.beizi.fusion.asnp.adn.ad.ad.nativead.render.view.asnp.render.ScopeTextView;
import com.beizi.fusion.re;
import com.sigmob.sdk.base.p_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RunnableDispatchSdkTest {

    @Test
    public void sdkCasesReachTheirCalls() {
        Application app = RuntimeEnvironment.getApplication();
        Typeface[] got = new Typeface[1];
        FontsContract.FontRequestCallback callback = new FontsContract.FontRequestCallback() {
            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                got[0] = typeface;
            }
        };
        new RunnableDispatch(callback, 0, Typeface.DEFAULT).run();
        assertSame(Typeface.DEFAULT, got[0]);

        new RunnableDispatch(new ScopeTextView(), 1, new re.a_2()).run();
        new RunnableDispatch(new p_2(), 2, app).run();
        new RunnableDispatch(new FrameLayout(app), 3, new View(app)).run();
        new RunnableDispatch(new com.sigmob.sdk.base.views.b_2(), 4, "s").run();
        new RunnableDispatch(new com.sigmob.sdk.mraid.h_2(), 5, app).run();
        new RunnableDispatch(new com.sigmob.sdk.videoAd.j_2(), 6, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)).run();
        new RunnableDispatch(new com.sigmob.sdk.videoplayer.j_2(), 7, new MediaPlayer()).run();
        assertThrows(ClassCastException.class, () -> new RunnableDispatch(callback, 0, "not a typeface").run());
    }
}
