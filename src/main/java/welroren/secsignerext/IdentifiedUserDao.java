/*
 * Data access for IdentifiedUser rows. AbstractDao supplies the operations, and newEntity returns
 * a new IdentifiedUser on each call.
 */
package welroren.secsignerext;

import welroren.secpki.bo.IdentifiedUser;

public class IdentifiedUserDao extends AbstractDao<IdentifiedUser> {

	public IdentifiedUserDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected IdentifiedUser newEntity() {
		return new IdentifiedUser();
	}

}
