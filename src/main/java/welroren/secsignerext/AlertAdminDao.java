package welroren.secsignerext;

import welroren.bo.AlertAdmin;

/**
 * Data access for AlertAdmin rows; all behaviour comes from AbstractDao.
 */
public class AlertAdminDao extends AbstractDao<AlertAdmin> {

	public AlertAdminDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected AlertAdmin newEntity() {
		return new AlertAdmin();
	}
}
