package welroren.secsignerext;

import welroren.secpki.bo.OrgCACheckConf;

/**
 * Data access for OrgCACheckConf rows; all behaviour comes from AbstractDao.
 */
public class OrgCACheckConfDao extends AbstractDao<OrgCACheckConf> {

	public OrgCACheckConfDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OrgCACheckConf newEntity() {
		return new OrgCACheckConf();
	}
}
