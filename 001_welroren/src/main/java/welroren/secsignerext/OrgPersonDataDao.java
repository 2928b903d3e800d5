package welroren.secsignerext;

import welroren.user.bo.OrgPersonData;

/**
 * Data access for OrgPersonData rows; all behaviour comes from AbstractDao.
 */
public class OrgPersonDataDao extends AbstractDao<OrgPersonData> {

	public OrgPersonDataDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OrgPersonData newEntity() {
		return new OrgPersonData();
	}
}
