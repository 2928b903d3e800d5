package welroren.secsignerext;

import welroren.mobile.bo.LicenceOldIds;

/**
 * Data access for LicenceOldIds rows; all behaviour comes from AbstractDao.
 */
public class LicenceOldIdsDao extends AbstractDao<LicenceOldIds> {

	public LicenceOldIdsDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected LicenceOldIds newEntity() {
		return new LicenceOldIds();
	}
}
