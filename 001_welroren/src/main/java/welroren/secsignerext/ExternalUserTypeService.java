package welroren.secsignerext;

import welroren.mobile.bo.ExtUserTGroup;

/**
 * Data access for ExtUserTGroup rows: the groups of external identity providers that map to user types.
 */
public class ExternalUserTypeService extends AbstractDao<ExtUserTGroup> {

	public ExternalUserTypeService(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ExtUserTGroup newEntity() {
		return new ExtUserTGroup();
	}
}
