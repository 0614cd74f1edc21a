/*
 * Stages notification fields in public members and in a template Notification, then build copies
 * them into a framework Notification.Builder for channelId. Flags are set on the template through
 * setFlag, and only three of them carry over into the built result. Callers must fill in fields
 * and flags before build, because build reads each of them once.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

/**
 * Compat notification builder: collects the fields and flags, then builds through the framework's
 * Notification.Builder. Icon, when and deleteIntent are written straight onto {@link #notification}.
 */
public class NotificationBuilder {
    /**
     * Only these bits are taken from the template; every other flag bit comes from the framework
     * builder.
     */
    private static final int KEPT_FLAGS = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT
            | Notification.FLAG_HIGH_PRIORITY;

    private final Context context;
    public String channelId;
    public String group;
    public PendingIntent contentIntent;
    public PendingIntent fullScreenIntent;
    public RemoteViews contentView;
    public RemoteViews bigContentView;
    public RemoteViews headsUpContentView;
    public int priority;
    public final Notification notification = new Notification();
    private NotificationCompat.DecoratedCustomViewStyle style;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        // when defaults to the construction time and is passed on by build unless changed.
        notification.when = System.currentTimeMillis();
    }

    public void setFlag(int mask, boolean on) {
        if (on) {
            notification.flags |= mask;
        } else {
            // Clearing removes only the masked bits: for example, mask FLAG_ONGOING_EVENT with on
            // false leaves FLAG_AUTO_CANCEL as it was.
            notification.flags &= ~mask;
        }
    }

    public void setStyle(NotificationCompat.DecoratedCustomViewStyle style) {
        this.style = style;
    }

    @SuppressWarnings("deprecation")
    public Notification build() {
        // The full-screen intent's high-priority argument is read from FLAG_HIGH_PRIORITY, so that
        // flag must be set before build.
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setContentIntent(contentIntent)
                .setGroup(group)
                .setPriority(priority)
                .setCustomContentView(contentView)
                .setCustomBigContentView(bigContentView)
                .setCustomHeadsUpContentView(headsUpContentView)
                .setWhen(notification.when)
                .setDeleteIntent(notification.deleteIntent)
                .setFullScreenIntent(fullScreenIntent, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0);
        // An icon of 0 means none was chosen, so setSmallIcon is skipped.
        if (notification.icon != 0) {
            builder.setSmallIcon(notification.icon);
        }
        if (style != null) {
            // Only whether a style was set matters; a new framework DecoratedCustomViewStyle is
            // used, not the stored compat object.
            builder.setStyle(new Notification.DecoratedCustomViewStyle());
        }
        Notification result = builder.build();
        // Example: if the built flags hold FLAG_HIGH_PRIORITY plus some bit X outside the mask,
        // and the template holds only FLAG_ONGOING_EVENT, the result is FLAG_ONGOING_EVENT plus X.
        result.flags = (result.flags & ~KEPT_FLAGS) | (notification.flags & KEPT_FLAGS);
        return result;
    }
}
