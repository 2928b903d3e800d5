/*
 * Implements NotificationService by handing notifications to a NotificationDispatcher and by
 * marking stored notifications as read through NotificationRepository. Both paths use the
 * request's injected Connection.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.notifications.bo.Notification;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class NotificationServiceImpl implements NotificationService{

    @Injected
    private NotificationRepository notificationRepository;

    @Injected
    private RequestContext requestContext;

    @Injected
    private Connection connection;


    @Override
    public void sendNotificationToUser(@NotNull Long userIdId, Notification notification) {
        // A new dispatcher is built from the request context on each call, and the single
        // notification is wrapped in a one-element list for sendToUser.
        NotificationDispatcher userNotificationSender = new NotificationDispatcher(requestContext);
        userNotificationSender.sendToUser(userIdId, Collections.singletonList(notification), connection);
    }

    @Override
    public void deliverNotification(@NotNull BaseNotification baseNotification) {
        final NotificationDispatcher notificationDispatcher = new NotificationDispatcher(requestContext);
        notificationDispatcher.dispatch(baseNotification, connection);
    }

    @Override
    public void markNotificationsAsRead(@NotNull NotificationType type, @NotNull Long userIdId, @NotNull Long orgId)
            throws ServiceException {

        // The log line runs before the null checks, so a null argument is logged before the
        // NullPointerException is thrown.
        Logger.debug("Marking Notifications as read with type " + type + " and user id " + userIdId);

        Objects.requireNonNull(type, "Type is required and cannot be null.");
        Objects.requireNonNull(userIdId, "User id is required and cannot be null.");
        Objects.requireNonNull(orgId, "OrgId is required and cannot be null.");

        // Each matching notification is marked and then updated one at a time. A failure stops the
        // loop and is rethrown as ServiceException, after the earlier updates have already been
        // issued.
        try {
            List<BaseNotification> notifications = notificationRepository.findNotifications(type, userIdId, orgId);

            for (BaseNotification baseNotification : notifications) {
                baseNotification.markAsRead();
                notificationRepository.update(baseNotification);
            }
        } catch (SecSignException | IOException e) {
            throw new ServiceException("Error occured during marking notifications as read", e);
        }
    }
}
