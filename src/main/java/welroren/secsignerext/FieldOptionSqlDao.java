/*
 * Binds the inherited AbstractDao data access to FieldOption rows; its only own logic is
 * newEntity, returning a fresh FieldOption.
 */
package welroren.secsignerext;

import welroren.forms.bo.FieldOption;

/**
 * Data access for FieldOption rows.
 */
public class FieldOptionSqlDao extends AbstractDao<FieldOption> {

	public FieldOptionSqlDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected FieldOption newEntity() {
		return new FieldOption();
	}
}
