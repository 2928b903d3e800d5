package welroren.secsignerext;

import welroren.mobile.portal.bo.Chat;

/**
 * Data access for Chat rows; all behaviour comes from AbstractDao.
 */
public class ChatDao extends AbstractDao<Chat> {

	public ChatDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected Chat newEntity() {
		return new Chat();
	}
}
