package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.notifications.bo.Notification;

/**
 * Data access for Notification rows; all behaviour comes from AbstractDao.
 */
public class NotificationDao extends AbstractDao<Notification> {

	public NotificationDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected Notification newEntity() {
		return new Notification();
	}

	/**
	 * Writes the notification's parameters and read state to its row.
	 *
	 * @return the number of rows changed
	 */
	public long update(BaseNotification notification, Connection con) throws ValidationException, SQLException, ServiceException {
		Notification values = new Notification();
		values.setDetails(JsonUtil.toJson(notification.getParameters()));
		values.setRead(!notification.isUnread());
		Notification filter = new Notification();
		filter.setId(notification.getNotificationId());
		return update(values, filter, con);
	}
}
