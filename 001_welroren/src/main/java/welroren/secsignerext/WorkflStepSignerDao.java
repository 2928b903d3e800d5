package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

/**
 * Data access for WorkflStepSigner rows, the signers of template steps.
 */
public class WorkflStepSignerDao extends AbstractDao<WorkflStepSigner> {

	public WorkflStepSignerDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflStepSigner newEntity() {
		return new WorkflStepSigner();
	}

	/** @return the signers of the template step */
	public List<WorkflStepSigner> getSigners(WorkflowStep step, Connection con) throws SQLException {
		WorkflStepSigner filter = new WorkflStepSigner();
		filter.setWorkflowStepId(step.getId());
		return findByExample(filter, con);
	}
}
