package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * An event to record in a portfolio's history: the history status code, an optional status
 * message and comment, and the portfolio it happened to (none for events built from a code only).
 */
public class HistoryEntry {

    @Nullable
    private final WorkflPortfolio portfolio;
    private final int statusCode;
    @Nullable
    private final String statusMessage;
    @Nullable
    private String comment;
    /** The name of the user or external signer who caused the event. */
    @Nullable
    private String actor;

    public HistoryEntry(@Nullable WorkflPortfolio portfolio, int statusCode, @Nullable String statusMessage) {
        this.portfolio = portfolio;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public static HistoryEntry create(WorkflPortfolio portfolio, int statusCode) {
        return new HistoryEntry(portfolio, statusCode, null);
    }

    public static HistoryEntry create(WorkflPortfolio portfolio, int statusCode, @Nullable String statusMessage) {
        return new HistoryEntry(portfolio, statusCode, statusMessage);
    }

    /** @return an entry of the status code not bound to a portfolio */
    public static HistoryEntry forCode(int statusCode) {
        return new HistoryEntry(null, statusCode, null);
    }

    @Nullable
    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Nullable
    public String getStatusMessage() {
        return statusMessage;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    public void setActor(@Nullable String actor) {
        this.actor = actor;
    }

    /** @return true if a user caused the event, false for an event bound to no portfolio */
    public boolean isUserAction() {
        return portfolio != null;
    }
}
