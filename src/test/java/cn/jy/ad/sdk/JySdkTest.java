package cn.jy.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.RemoteViews;

import cn.jy.ad.sdk.jybn.VideoOption;
import cn.jy.ad.sdk.jynte.JyNotifComp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JySdkTest {

    private static String describe(VideoOption o) {
        return o.isAutoPlayMuted() + " " + o.getAutoPlayPolicy() + " " + o.isNeedCoverImage() + " " + o.isNeedProgressBar()
                + " " + o.isEnableDetailPage() + " " + o.isDetailPageMuted() + " " + o.isEnableUserControl();
    }

    @Test
    public void videoOptionBuilderMatchesDefaultsAndCopiesSettings() {
        assertEquals(describe(new VideoOption()), describe(new VideoOption.Builder().build()));
        assertEquals("true 0 true true true true false", describe(new VideoOption()));
        VideoOption.Builder builder = new VideoOption.Builder().setAutoPlayMuted(false).setAutoPlayPolicy(7)
                .setNeedCoverImage(false).setNeedProgressBar(false).setEnableDetailPage(false)
                .setDetailPageMuted(false).setEnableUserControl(true);
        VideoOption built = builder.build();
        builder.setAutoPlayPolicy(VideoOption.AutoPlayPolicy.NEVER).setEnableUserControl(false);
        assertEquals("false 7 false false false false true", describe(built));
    }

    @Test
    public void notificationBuilderSetsEveryField() {
        Application app = RuntimeEnvironment.getApplication();
        PendingIntent pi = PendingIntent.getActivity(app, 0, new Intent("x"), PendingIntent.FLAG_IMMUTABLE);
        RemoteViews rv = new RemoteViews(app.getPackageName(), android.R.layout.simple_list_item_1);
        Notification n = new JyNotifComp.Builder(app, "a").setChannelId("b").setAutoCancel(true).setOngoing(true)
                .setFullScreenIntent(pi, true).setContentIntent(pi).setDeleteIntent(pi).setGroup("g")
                .setPriority(JyNotifComp.PRIORITY_HIGH).setSmallIcon(android.R.drawable.ic_dialog_info).setWhen(1234)
                .setCustomContentView(rv).setDecoratedCustomViewStyleStyle().build();
        assertEquals("b", n.getChannelId());
        assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_HIGH_PRIORITY,
                n.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_HIGH_PRIORITY));
        assertSame(pi, n.contentIntent);
        assertSame(pi, n.deleteIntent);
        assertSame(pi, n.fullScreenIntent);
        assertEquals("g", n.getGroup());
        assertEquals(1, n.priority);
        assertEquals(1234, n.when);
        assertNotEquals(0, n.icon);
        assertSame(rv, n.contentView);
        assertEquals(Notification.DecoratedCustomViewStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));

        Notification cleared = new JyNotifComp.Builder(app, "a").setAutoCancel(true).setAutoCancel(false)
                .setFullScreenIntent(null, true).build();
        assertFalse((cleared.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue((cleared.flags & Notification.FLAG_HIGH_PRIORITY) != 0);
    }
}
