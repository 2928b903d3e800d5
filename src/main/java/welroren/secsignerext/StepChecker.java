package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Tells whether a portfolio step opens in the signature editor: to be worked on, or to be looked
 * at once it is done.
 */
public class StepChecker {

	/** @return whether the step can still be worked on: the portfolio is pending and the step is neither processed nor finished */
	public boolean isEditable(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step) {
		return PortfolioStateUtil.isProcessable(PortfolioStateUtil.toPortfolioStatus(portfolio.getPortfolioState().intValue()))
				&& !BooleanUtil.isTrue(step.getProcessed()) && !BooleanUtil.isTrue(step.getFinished());
	}

	/** @return whether the step is done (processed or finished), so it can be reviewed */
	public boolean isReviewable(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step) {
		return BooleanUtil.isTrue(step.getProcessed()) || BooleanUtil.isTrue(step.getFinished());
	}
}
