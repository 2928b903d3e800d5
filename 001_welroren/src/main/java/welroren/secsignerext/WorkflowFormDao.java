package welroren.secsignerext;

import welroren.forms.bo.FormWorkflPfStep;

/**
 * Data access for FormWorkflPfStep rows; all behaviour comes from AbstractDao.
 */
public class WorkflowFormDao extends AbstractDao<FormWorkflPfStep> {

	public WorkflowFormDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected FormWorkflPfStep newEntity() {
		return new FormWorkflPfStep();
	}
}
