/*
 * Offers a fluent Builder that wraps one NotificationBuilder created in its constructor. Each
 * setter writes a field, a notification flag or a style onto that wrapped builder, in any order,
 * and build() hands back whatever the wrapped builder produces. The priority constants follow
 * Android's -2 to 2 notification priority scale, with no named constant for the default of 0.
 */
package cn.jy.ad.sdk.jynte;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import notification.NotificationBuilder;

public class JyNotifComp {
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_LOW = -1;
    public static final int PRIORITY_MAX = 2;
    public static final int PRIORITY_MIN = -2;

    /**
     * All state lives in the single wrapped builder, so one Builder instance describes one
     * notification.
     */
    public static class Builder {
        private NotificationBuilder builder;

        public Builder(Context context, String channelId) {
            this.builder = new NotificationBuilder(context, channelId);
        }

        public Notification build() {
            return this.builder.build();
        }

        public Builder setAutoCancel(boolean autoCancel) {
            // When set, FLAG_AUTO_CANCEL makes Android dismiss the notification once the user taps
            // it.
            this.builder.setFlag(Notification.FLAG_AUTO_CANCEL, autoCancel);
            return this;
        }

        public Builder setChannelId(String channelId) {
            this.builder.channelId = channelId;
            return this;
        }

        public Builder setContentIntent(PendingIntent pendingIntent) {
            this.builder.contentIntent = pendingIntent;
            return this;
        }

        public Builder setCustomBigContentView(RemoteViews remoteViews) {
            this.builder.bigContentView = remoteViews;
            return this;
        }

        public Builder setCustomContentView(RemoteViews remoteViews) {
            this.builder.contentView = remoteViews;
            return this;
        }

        public Builder setCustomHeadsUpContentView(RemoteViews remoteViews) {
            this.builder.headsUpContentView = remoteViews;
            return this;
        }

        /**
         * DecoratedCustomViewStyle shows the custom content views inside the standard system
         * header and action area.
         */
        public Builder setDecoratedCustomViewStyleStyle() {
            this.builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            return this;
        }

        public Builder setDeleteIntent(PendingIntent pendingIntent) {
            // Unlike most setters, this one and setSmallIcon and setWhen write straight onto the
            // notification object held by the wrapped builder, not onto builder fields.
            this.builder.notification.deleteIntent = pendingIntent;
            return this;
        }

        /**
         * One call sets both the full-screen intent and FLAG_HIGH_PRIORITY, with highPriority
         * given as the flag's value.
         */
        public Builder setFullScreenIntent(PendingIntent pendingIntent, boolean highPriority) {
            this.builder.fullScreenIntent = pendingIntent;
            this.builder.setFlag(Notification.FLAG_HIGH_PRIORITY, highPriority);
            return this;
        }

        public Builder setGroup(String group) {
            this.builder.group = group;
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            this.builder.setFlag(Notification.FLAG_ONGOING_EVENT, ongoing);
            return this;
        }

        /**
         * No range check is done; expected values are the PRIORITY constants above or 0.
         */
        public Builder setPriority(int priority) {
            this.builder.priority = priority;
            return this;
        }

        public Builder setSmallIcon(int icon) {
            this.builder.notification.icon = icon;
            return this;
        }

        public Builder setWhen(long when) {
            this.builder.notification.when = when;
            return this;
        }
    }
}
