package welroren.secsignerext;

import welroren.forms.bo.FormInstance;

/**
 * Data access for FormInstance rows; all behaviour comes from AbstractDao.
 */
public class FormInstanceDao2 extends AbstractDao<FormInstance> {

	public FormInstanceDao2(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected FormInstance newEntity() {
		return new FormInstance();
	}
}
