package welroren.secsignerext;

import welroren.pintan.bo.PinError;

/**
 * Data access for PinError rows; all behaviour comes from AbstractDao.
 */
public class PinErrorDao extends AbstractDao<PinError> {

	public PinErrorDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected PinError newEntity() {
		return new PinError();
	}
}
