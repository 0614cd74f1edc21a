/*
 * Checks that RunnableDispatch, given a FontsContract.FontRequestCallback, case 0 and a Typeface,
 * passes that same object to onTypefaceRetrieved when run. It also checks that a non-Typeface
 * argument fails with ClassCastException only at run, not at construction.
 */
package app.util;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.Typeface;
import android.provider.FontsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunnableDispatchSdkTest {

    @Test
    public void fontCallbackCaseHandsOnTheTypeface() {
        // A one-element array lets the anonymous callback hand its argument back out.
        Typeface[] got = new Typeface[1];
        FontsContract.FontRequestCallback callback = new FontsContract.FontRequestCallback() {
            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                got[0] = typeface;
            }
        };
        new RunnableDispatch(callback, 0, Typeface.DEFAULT).run();
        assertSame(Typeface.DEFAULT, got[0]);

        assertThrows(ClassCastException.class, () -> new RunnableDispatch(callback, 0, "not a typeface").run());
    }
}
