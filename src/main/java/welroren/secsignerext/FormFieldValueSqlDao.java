package welroren.secsignerext;

import welroren.forms.bo.FormFieldValue;

/**
 * Data access for FormFieldValue rows; all behaviour comes from AbstractDao.
 */
public class FormFieldValueSqlDao extends AbstractDao<FormFieldValue> {

	public FormFieldValueSqlDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected FormFieldValue newEntity() {
		return new FormFieldValue();
	}
}
