package welroren.secsignerext;

import welroren.user.bo.IdProfile;

/**
 * Reads and updates IdProfile rows; all behaviour comes from AbstractDao.
 */
public class IdProfileUpdater extends AbstractDao<IdProfile> {

	public IdProfileUpdater(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected IdProfile newEntity() {
		return new IdProfile();
	}
}
