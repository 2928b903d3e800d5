package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * A change to a portfolio step that is written to the workflow history beside its history entry;
 * the subclasses carry what changed.
 */
public abstract class DocumentHistoryEntry {

    @Nullable
    private WorkflPortfolio portfolio;
    @Nullable
    private WorkflPfStep step;

    @Nullable
    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    public void setPortfolio(@Nullable WorkflPortfolio portfolio) {
        this.portfolio = portfolio;
    }

    @Nullable
    public WorkflPfStep getStep() {
        return step;
    }

    public void setStep(@Nullable WorkflPfStep step) {
        this.step = step;
    }
}
