package welroren.secsignerext;

import welroren.forms.bo.Form;

/**
 * Data access for Form rows; all behaviour comes from AbstractDao.
 */
public class FormSqlDao extends AbstractDao<Form> {

	public FormSqlDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected Form newEntity() {
		return new Form();
	}
}
