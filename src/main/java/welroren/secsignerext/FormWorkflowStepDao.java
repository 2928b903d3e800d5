package welroren.secsignerext;

import welroren.forms.bo.FormWorkflowStep;

/**
 * Data access for FormWorkflowStep rows; all behaviour comes from AbstractDao.
 */
public class FormWorkflowStepDao extends AbstractDao<FormWorkflowStep> {

	public FormWorkflowStepDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected FormWorkflowStep newEntity() {
		return new FormWorkflowStep();
	}
}
