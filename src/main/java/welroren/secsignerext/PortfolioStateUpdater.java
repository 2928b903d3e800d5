package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Carries changed portfolio states into the workflow collections the signers see.
 */
public class PortfolioStateUpdater {

	/**
	 * With sync the pending portfolios of the current user are recomputed now; otherwise (batch
	 * state update) the next refresh of the collections picks the new states up.
	 */
	public void apply(@NotNull List<WorkflPortfolio> portfolios, boolean sync) throws SQLException, WorkflowException, ServiceException {
		if (sync && !portfolios.isEmpty()) {
			ServiceLocator.getInstance().getPortfolioService().refreshPortfolios();
		}
	}
}
