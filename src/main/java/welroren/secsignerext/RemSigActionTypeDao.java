/*
 * Data access for RemSigActionType rows. AbstractDao provides the operations, and newEntity
 * creates a new RemSigActionType on each call.
 */
package welroren.secsignerext;

import welroren.secpki.bo.RemSigActionType;

public class RemSigActionTypeDao extends AbstractDao<RemSigActionType> {

	public RemSigActionTypeDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected RemSigActionType newEntity() {
		return new RemSigActionType();
	}

}
