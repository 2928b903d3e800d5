package welroren.secsignerext;

import java.sql.Connection;

import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The portfolio and portfolio step a document of a signing process belongs to.
 */
public class PortfolioRef {

	private final WorkflPortfolio portfolio;

	private final WorkflPfStep step;

	public PortfolioRef(@Nullable WorkflPortfolio portfolio, @Nullable WorkflPfStep step) {
		this.portfolio = portfolio;
		this.step = step;
	}

	@Nullable
	public WorkflPortfolio getPortfolio() {
		return portfolio;
	}

	@Nullable
	public WorkflPfStep getStep() {
		return step;
	}

	/**
	 * @return the workflow action type of the step, which is the signature type, or null without a
	 *         step or action
	 */
	@Nullable
	public Integer resolveType(Connection dbConn) {
		if (step == null || step.getWorkflowActionId() == null) {
			return null;
		}
		return Integer.valueOf(step.getWorkflowActionId().intValue());
	}
}
