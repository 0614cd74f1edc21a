package notification;

/**
 * The decorated custom-view style; NotificationBuilder.build maps it to Notification.DecoratedCustomViewStyle.
 */
public class DecoratedStyle {
}
