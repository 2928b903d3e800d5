package welroren.secsignerext;

import welroren.mobile.bo.SecSignID;

/**
 * Data access for SecSignID rows; all behaviour comes from AbstractDao.
 */
public class SecSignIdLookup extends AbstractDao<SecSignID> {

	public SecSignIdLookup(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SecSignID newEntity() {
		return new SecSignID();
	}
}
