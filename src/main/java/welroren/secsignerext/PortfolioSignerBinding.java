/*
 * Immutable holder tying a workflow portfolio, a step id and one step signer together. All three
 * values are required and are checked for null at construction, so the getters never return null.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

public class PortfolioSignerBinding {

    @NotNull
    private final WorkflPortfolio portfolio;

    @NotNull
    private final Long stepId;

    @NotNull
    private final WflPfStepSigner stepSigner;

    /**
     * Factory shorthand with the same checks as the constructor.
     */
    @NotNull
    public static PortfolioSignerBinding of(@NotNull WorkflPortfolio portfolio,
                                            @NotNull Long stepId,
                                            @NotNull WflPfStepSigner stepSigner) {
        return new PortfolioSignerBinding(portfolio, stepId, stepSigner);
    }

    public PortfolioSignerBinding(@NotNull WorkflPortfolio portfolio,
                                  @NotNull Long stepId,
                                  @NotNull WflPfStepSigner stepSigner) {

        // Each argument fails fast with NullPointerException instead of leaving a partly filled
        // binding.
        this.portfolio = Objects.requireNonNull(portfolio);
        this.stepId = Objects.requireNonNull(stepId);
        this.stepSigner = Objects.requireNonNull(stepSigner);
    }

    @NotNull
    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    @NotNull
    public Long getStepId() {
        return stepId;
    }

    @NotNull
    public WflPfStepSigner getSigner() {
        return stepSigner;
    }
}
