package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.notifications.bo.Notification;

/**
 * Request-scoped repository for the notifications that {@link NotificationDispatcher} stores.
 * A row's notificationType is the simple class name of its notification, so a
 * {@link NotificationType} finds the rows of the notification class that stands for it; only
 * CONTACT_REQUEST_RECEIVED has one, the other types find none.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class NotificationRepository {

	@Injected
	private RequestContext requestContext;

	@Injected
	private Connection connection;

	/**
	 * @return the user's notifications of the type in the organization
	 * @throws IOException if the stored details of a notification are no JSON object
	 */
	@NotNull
	public List<BaseNotification> findNotifications(@NotNull NotificationType type, @NotNull Long userIdId, @NotNull Long orgId)
			throws SecSignException, IOException {
		final List<BaseNotification> result = new ArrayList<>();
		if (type != NotificationType.CONTACT_REQUEST_RECEIVED) {
			return result;
		}
		final Notification filter = new Notification();
		filter.setNotificationType(ContactRequestReceivedNotification.class.getSimpleName());
		filter.setUserId(userIdId);
		filter.setOrgId(orgId);
		final List<Notification> rows;
		try {
			rows = new NotificationDao(requestContext, null).findByExample(filter, connection);
		} catch (SQLException e) {
			throw new SecSignException("Error while reading Notification: " + e.getMessage(), e);
		}
		for (Notification row : rows) {
			final BaseNotification notification = new ContactRequestReceivedNotification(row.getUserId(), row.getOrgId());
			notification.setNotificationId(row.getId());
			if (row.getDetails() != null) {
				final Object details;
				try {
					details = JsonUtil.parse(row.getDetails());
				} catch (IllegalArgumentException e) {
					throw new IOException("Cannot read the details of notification " + row.getId(), e);
				}
				if (!(details instanceof Map)) {
					throw new IOException("The details of notification " + row.getId() + " are no JSON object");
				}
				for (Map.Entry<?, ?> parameter : ((Map<?, ?>) details).entrySet()) {
					notification.setParameter(String.valueOf(parameter.getKey()), parameter.getValue());
				}
			}
			if (Boolean.TRUE.equals(row.getRead())) {
				notification.markAsRead();
			}
			result.add(notification);
		}
		return result;
	}

	/** Writes the notification's parameters and read state to its row. */
	public void update(@NotNull BaseNotification notification) throws SecSignException {
		try {
			new NotificationDao(requestContext, null).update(notification, connection);
		} catch (ValidationException | SQLException | ServiceException e) {
			throw new SecSignException("Error while updating Notification: " + e.getMessage(), e);
		}
	}
}
