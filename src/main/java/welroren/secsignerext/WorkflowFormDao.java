package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.forms.bo.FormWorkflPfStep;

/**
 * Data access for FormWorkflPfStep rows: the form that a portfolio step fills.
 */
public class WorkflowFormDao extends AbstractDao<FormWorkflPfStep> {

	public WorkflowFormDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected FormWorkflPfStep newEntity() {
		return new FormWorkflPfStep();
	}

	/** @return the step's form entry as a map, or null if the step fills no form */
	@Nullable
	public Map<String, Object> getForm(@NotNull Long stepId, @NotNull Connection con) throws SQLException {
		FormWorkflPfStep filter = newEntity();
		filter.setWorkflPfStepId(stepId);
		List<FormWorkflPfStep> found = findByExample(filter, con);
		return found.isEmpty() ? null : toMap(found.get(0));
	}
}
