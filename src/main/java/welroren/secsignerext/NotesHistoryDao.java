package welroren.secsignerext;

import welroren.workflow.bo.WorkflNotesHistory;

/**
 * Data access for WorkflNotesHistory rows; all behaviour comes from AbstractDao.
 */
public class NotesHistoryDao extends AbstractDao<WorkflNotesHistory> {

	public NotesHistoryDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflNotesHistory newEntity() {
		return new WorkflNotesHistory();
	}
}
