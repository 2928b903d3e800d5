/*
 * Data access for Component rows; newEntity supplies a fresh Component whenever the base access
 * needs one.
 */
package welroren.secsignerext;

import welroren.forms.bo.Component;

/**
 * Data access for Component rows.
 */
public class ComponentTable extends AbstractDao<Component> {

	public ComponentTable(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected Component newEntity() {
		return new Component();
	}
}
