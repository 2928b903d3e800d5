package welroren.secsignerext;

import welroren.workflow.bo.WorkflDocTmplt;

/**
 * Data access for WorkflDocTmplt rows; all behaviour comes from AbstractDao.
 */
public class TemplateDao extends AbstractDao<WorkflDocTmplt> {

	public TemplateDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflDocTmplt newEntity() {
		return new WorkflDocTmplt();
	}
}
