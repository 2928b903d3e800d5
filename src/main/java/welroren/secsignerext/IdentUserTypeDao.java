/*
 * Data access for IdentUserType rows. The operations come from AbstractDao, and newEntity returns
 * a new IdentUserType.
 */
package welroren.secsignerext;

import welroren.secpki.bo.IdentUserType;

public class IdentUserTypeDao extends AbstractDao<IdentUserType> {

	public IdentUserTypeDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected IdentUserType newEntity() {
		return new IdentUserType();
	}

}
