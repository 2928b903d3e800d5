/*
 * Binds AbstractDao to FormSectionComp rows by overriding newEntity to return a new, empty
 * FormSectionComp on each call.
 */
package welroren.secsignerext;

import welroren.forms.bo.FormSectionComp;

/**
 * Data access for FormSectionComp rows.
 */
public class FormSectionCompSqlDao extends AbstractDao<FormSectionComp> {

	public FormSectionCompSqlDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected FormSectionComp newEntity() {
		return new FormSectionComp();
	}
}
