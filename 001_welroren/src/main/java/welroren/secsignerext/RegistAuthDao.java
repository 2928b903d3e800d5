package welroren.secsignerext;

import welroren.ca.certmanage.bo.RegistAuth;

/**
 * Data access for RegistAuth rows; all behaviour comes from AbstractDao.
 */
public class RegistAuthDao extends AbstractDao<RegistAuth> {

	public RegistAuthDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected RegistAuth newEntity() {
		return new RegistAuth();
	}
}
