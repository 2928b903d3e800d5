package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowHistory;

/**
 * Finds the status shown for a group of portfolio history entries.
 */
public final class StatusResolver {

    private StatusResolver() {
    }

    /**
     * @return the title code of the portfolio state the entry recorded; an entry without a known
     *         state gives the title code of the portfolio's current state
     */
    @NotNull
    public static String resolve(@NotNull WorkflowHistory entry, @NotNull PortfolioState portfolioState) {
        Long statusId = entry.getStatusId();
        if (statusId != null) {
            for (PortfolioState state : PortfolioState.values()) {
                if (state.getStateId() == statusId) {
                    return state.getTitleCode();
                }
            }
        }
        return portfolioState.getTitleCode();
    }
}
