// Stand-in for the Go speed-test library's natives of speedtest.MeasureController: a Robolectric shadow; the run a
// controller stands for lives in SpeedtestLibrary under the controller's refnum (whose runs don't use testURL: the
// stand-in can't speak the node protocol).
package speedtest.host;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import speedtest.MeasureController;

@Implements(value = MeasureController.class, isInAndroidSdk = false)
public class ShadowMeasureController {
    private static final AtomicInteger refnums = new AtomicInteger();

    @RealObject
    private MeasureController realController;

    /**
     * A bare counter with no Go object behind it; SpeedtestLibrary keys its runs by it.
     */
    @Implementation
    protected static int __New() {
        return refnums.incrementAndGet();
    }

    @Implementation
    protected void cancel() {
        SpeedtestLibrary.cancel(realController.refnum);
    }

    @Implementation
    protected void waitFinish() throws InterruptedException {
        SpeedtestLibrary.waitFinish(realController.refnum);
    }
}
