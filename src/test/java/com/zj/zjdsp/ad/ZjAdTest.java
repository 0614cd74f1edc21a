/*
 * Starts AdActivity with different ACTIVITY_TYPE extras and checks how it routes them. No type,
 * and an interstitial, both finish the activity at once. An empty type logs a warning through
 * AdLogger. Any other type keeps the activity open, even after back is pressed. The interstitial
 * case also checks that the helper holds the activity as its host and is dropped on destroy.
 */
package com.zj.zjdsp.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;

import logging.AdLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZjAdTest {

    /**
     * A null type leaves the extra out entirely, which is a different case from an empty string.
     * setup() runs the activity through create, start and resume.
     */
    private static ActivityController<AdActivity> start(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class);
        if (type != null) {
            intent.putExtra("ACTIVITY_TYPE", type);
        }
        return Robolectric.buildActivity(AdActivity.class, intent).setup();
    }

    @Test
    public void adActivityRoutesByType() {
        AdActivity none = start(null).get();
        assertTrue(none.isFinishing());
        assertNull(none.interstitialHelper);
        // With no type, no AdLogger line is written. contextRef is set only after this check, and
        // the empty type then logs a warning as the first AdLogger entry.
        assertTrue(ShadowLog.getLogsForTag("AdLogger").isEmpty());
        AdLogger.contextRef = new java.lang.ref.WeakReference<>(RuntimeEnvironment.getApplication());
        start("");
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("AdLogger").get(0).type);

        ActivityController<AdActivity> interstitial = start("INTERSTITIAL");
        assertTrue(interstitial.get().isFinishing());
        assertSame(interstitial.get(), interstitial.get().interstitialHelper.host);
        // Taking the activity through pause, stop and destroy clears its interstitialHelper field.
        interstitial.pause().stop().destroy();
        assertNull(interstitial.get().interstitialHelper);

        AdActivity other = start("REWARD").get();
        assertFalse(other.isFinishing());
        other.onBackPressed();
        // Pressing back does not finish the REWARD activity.
        assertFalse(other.isFinishing());
    }
}
