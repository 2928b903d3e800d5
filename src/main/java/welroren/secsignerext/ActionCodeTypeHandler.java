/*
 * Binds the AbstractDao base to ActionCodeType, supplying blank instances through newEntity and
 * passing both constructor arguments straight to the base.
 */
package welroren.secsignerext;

import welroren.log.bo.ActionCodeType;

/**
 * DAO class for ActionCodeType.
 */
public class ActionCodeTypeHandler extends AbstractDao<ActionCodeType> {
	public ActionCodeTypeHandler(RequestContext rc, DbSessionConfig sessionConfig) {
		super(rc, sessionConfig);
	}

	@Override protected ActionCodeType newEntity() {
		return new ActionCodeType();
	}

}
