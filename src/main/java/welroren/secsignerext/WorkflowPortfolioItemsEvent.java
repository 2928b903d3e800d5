package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * A history entry that brings the documents to record, so the document history need not load
 * them.
 */
public class WorkflowPortfolioItemsEvent extends HistoryEntry {

    @Nullable
    private final List<? extends SignableDocument> items;

    public WorkflowPortfolioItemsEvent(WorkflPortfolio portfolio, int statusCode, @Nullable List<? extends SignableDocument> items) {
        super(portfolio, statusCode, null);
        this.items = items;
    }

    @Nullable
    public List<? extends SignableDocument> getItems() {
        return items;
    }
}
