package welroren.secsignerext;

/**
 * A permission a user must hold to receive a notification.
 */
public enum NotificationPermission {
    GET_ADMIN_NOTIFICATIONS
}
