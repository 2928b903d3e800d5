package welroren.secsignerext;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.notifications.bo.Notification;

/**
 * Stores a notification for its user: one Notification row, typed by the simple class name of the
 * notification and carrying its parameters as JSON details. A failure is logged, not thrown, so the
 * caller's work goes on.
 */
public class NotificationDispatcher {

    private final RequestContext context;

    public NotificationDispatcher(@NotNull RequestContext context) {
        this.context = context;
    }

    /** Stores the notification in the caller's transaction and gives it the id of its row. */
    public void dispatch(@NotNull BaseNotification notification, @NotNull Connection connection) {
        Notification row = new Notification();
        row.setUserId(notification.getUserId());
        row.setOrgId(notification.getOrgId());
        row.setNotificationType(notification.getClass().getSimpleName());
        row.setDetails(JsonUtil.toJson(notification.getParameters()));
        row.setRead(!notification.isUnread());
        row.setDateCreated(new Date());
        try {
            new NotificationDao(context, null).insert(row, connection);
            notification.setNotificationId(row.getId());
        } catch (Exception e) {
            Logger.error(e, "Cannot store the " + row.getNotificationType() + " for user " + notification.getUserId() + ".");
        }
    }

    /** Stores the notifications for the user in the caller's transaction; a failure is logged. */
    public void sendToUser(@NotNull Long userIdId, @NotNull List<Notification> notifications, @NotNull Connection connection) {
        for (Notification row : notifications) {
            row.setUserId(userIdId);
            if (row.getDateCreated() == null) {
                row.setDateCreated(new Date());
            }
            try {
                new NotificationDao(context, null).insert(row, connection);
            } catch (Exception e) {
                Logger.error(e, "Cannot store the " + row.getNotificationType() + " for user " + userIdId + ".");
            }
        }
    }
}
