package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflowStep;

/**
 * Data access for WorkflowStep rows: the steps of workflow templates.
 */
public class WorkflowStepDao extends AbstractDao<WorkflowStep> {

	public WorkflowStepDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflowStep newEntity() {
		return new WorkflowStep();
	}

	/** @return the steps of the workflow template */
	@NotNull
	public List<WorkflowStep> findByTemplateId(@NotNull Long workflowTemplateId, @NotNull Connection con) throws SQLException {
		WorkflowStep filter = newEntity();
		filter.setWorkflowTemplateId(workflowTemplateId);
		return findByExample(filter, con);
	}

	/** @return the first step of the workflow template, the one created first; null if it has none */
	@Nullable
	public WorkflowStep getFirstStep(@NotNull Long workflowTemplateId, @NotNull Connection con) throws SQLException {
		return findByTemplateId(workflowTemplateId, con).stream().min(Comparator.comparing(WorkflowStep::getId)).orElse(null);
	}
}
