package welroren.secsignerext;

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
}
