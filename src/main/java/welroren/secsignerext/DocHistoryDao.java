package welroren.secsignerext;

import welroren.workflow.bo.WorkflDocHistory;

/**
 * Data access for WorkflDocHistory rows; all behaviour comes from AbstractDao.
 */
public class DocHistoryDao extends AbstractDao<WorkflDocHistory> {

	public DocHistoryDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflDocHistory newEntity() {
		return new WorkflDocHistory();
	}
}
