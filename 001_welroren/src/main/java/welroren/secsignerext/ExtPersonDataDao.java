package welroren.secsignerext;

import welroren.user.bo.ExtPersonData;

/**
 * Data access for ExtPersonData rows (external person data); all behaviour comes from AbstractDao.
 */
public class ExtPersonDataDao extends AbstractDao<ExtPersonData> {

	public ExtPersonDataDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ExtPersonData newEntity() {
		return new ExtPersonData();
	}
}
