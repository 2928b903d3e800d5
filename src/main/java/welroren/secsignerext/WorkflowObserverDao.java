package welroren.secsignerext;

import welroren.workflow.bo.WorkflowObserver;

/**
 * Data access for WorkflowObserver rows: the observers of workflows.
 */
public class WorkflowObserverDao extends AbstractDao<WorkflowObserver> {

	public WorkflowObserverDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflowObserver newEntity() {
		return new WorkflowObserver();
	}
}
