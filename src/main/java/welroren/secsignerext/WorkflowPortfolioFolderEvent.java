package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The invalidation of documents of a portfolio: a history entry of state INVALIDATED that marks
 * the listed documents in the document history.
 */
public class WorkflowPortfolioFolderEvent extends HistoryEntry {

    @NotNull
    private final List<Long> folderIds;

    public WorkflowPortfolioFolderEvent(WorkflPortfolio portfolio, @Nullable String message, @Nullable List<Long> folderIds) {
        super(portfolio, PortfolioState.INVALIDATED.getStateId(), message);
        this.folderIds = folderIds == null ? Collections.emptyList() : folderIds;
    }

    /** @return the ids of the invalidated documents */
    @NotNull
    public List<Long> getFolderIds() {
        return folderIds;
    }
}
