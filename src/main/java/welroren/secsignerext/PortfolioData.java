/*
 * Holds one portfolio's state, documents, name, date and history groups, all set once in the
 * constructor and read through getters. The fields are final, but the lists and the Date are kept
 * as passed in, not copied, and the getters return those same objects, so changes made through
 * them show here too.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.List;

/**
 * The data of a running or archived portfolio: its state, documents, name, date and history.
 */
public class PortfolioData {

    private final PortfolioState state;
    private final List<PortfolioDocument> documents;
    private final String name;
    private final Date date;
    private final List<HistoryGroup> history;

    public PortfolioData(PortfolioState state, List<PortfolioDocument> documents, String name, Date date, List<HistoryGroup> history) {
        this.state = state;
        this.documents = documents;
        this.name = name;
        this.date = date;
        this.history = history;
    }

    public PortfolioState getState() {
        return state;
    }

    public List<PortfolioDocument> getDocuments() {
        return documents;
    }

    public String getName() {
        return name;
    }

    public Date getDate() {
        return date;
    }

    public List<HistoryGroup> getHistory() {
        return history;
    }
}
