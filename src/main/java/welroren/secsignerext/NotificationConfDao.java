package welroren.secsignerext;

import welroren.notifications.bo.NotificationConf;

/**
 * Data access for NotificationConf rows; all behaviour comes from AbstractDao.
 */
public class NotificationConfDao extends AbstractDao<NotificationConf> {

	public NotificationConfDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected NotificationConf newEntity() {
		return new NotificationConf();
	}
}
