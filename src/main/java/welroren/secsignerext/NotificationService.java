package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.notifications.bo.Notification;

public interface NotificationService {

    void sendNotificationToUser(@NotNull Long userIdId, Notification notification);

    void deliverNotification(@NotNull BaseNotification baseNotification);

    /**
     * Marks Notifications with the given type and user id as read.
     *
     * @param type   Notification type.
     * @param userIdId user id.
     * @param orgId  Organization id to check.
     * @throws ServiceException In case of an error in the persistence layer.
     */
    void markNotificationsAsRead(@NotNull NotificationType type, @NotNull Long userIdId, @NotNull Long orgId)
            throws ServiceException;

}
