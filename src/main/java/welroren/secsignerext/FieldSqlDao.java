package welroren.secsignerext;

import welroren.forms.bo.Field;

/**
 * Data access for Field rows; all behaviour comes from AbstractDao.
 */
public class FieldSqlDao extends AbstractDao<Field> {

	public FieldSqlDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected Field newEntity() {
		return new Field();
	}
}
