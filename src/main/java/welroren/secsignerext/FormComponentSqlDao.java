package welroren.secsignerext;

import welroren.forms.bo.FormComponent;

/**
 * Data access for FormComponent rows; all behaviour comes from AbstractDao.
 */
public class FormComponentSqlDao extends AbstractDao<FormComponent> {

	public FormComponentSqlDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected FormComponent newEntity() {
		return new FormComponent();
	}
}
