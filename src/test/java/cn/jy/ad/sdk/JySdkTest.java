/*
 * Builds notifications through JyNotifComp.Builder and checks the platform Notification that
 * results. A channel set later replaces the one given to the constructor. setAutoCancel,
 * setOngoing and a full-screen intent with high priority each map to their flag bits. The
 * decorated custom view style is recorded as the template extra.
 */
package cn.jy.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import cn.jy.ad.sdk.jynte.JyNotifComp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JySdkTest {

    @Test
    public void notificationBuilderAppliesChannelStyleAndFlags() {
        Application app = RuntimeEnvironment.getApplication();
        PendingIntent pi = PendingIntent.getActivity(app, 0, new Intent("x"), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new JyNotifComp.Builder(app, "a").setChannelId("b").setAutoCancel(true).setOngoing(true)
                .setFullScreenIntent(pi, true).setDecoratedCustomViewStyleStyle().build();
        assertEquals("b", n.getChannelId());
        // Masks to the three bits, so any other flags the builder sets do not affect the
        // comparison.
        assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_HIGH_PRIORITY,
                n.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_HIGH_PRIORITY));
        assertEquals(Notification.DecoratedCustomViewStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));

        // The later setAutoCancel(false) clears the bit that the first call set. A null intent
        // with high priority still sets FLAG_HIGH_PRIORITY.
        Notification cleared = new JyNotifComp.Builder(app, "a").setAutoCancel(true).setAutoCancel(false)
                .setFullScreenIntent(null, true).build();
        assertFalse((cleared.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue((cleared.flags & Notification.FLAG_HIGH_PRIORITY) != 0);
    }
}
