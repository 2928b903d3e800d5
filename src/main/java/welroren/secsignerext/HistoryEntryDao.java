/*
 * Stores and reads the name/value detail rows of one portfolio history entry. insertAll first
 * stamps every row with the history entry's ID and then writes them through the inherited
 * insertAll. loadAsMap finds the rows by an example entity whose only set field is that ID.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WRejHistEntries;

/**
 * Data access for the name/value details stored with a portfolio history entry.
 */
public class HistoryEntryDao extends AbstractDao<WRejHistEntries> {

    public HistoryEntryDao(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WRejHistEntries newEntity() {
        return new WRejHistEntries();
    }

    /** Stores the details under the history entry. */
    public void insertAll(@NotNull List<WRejHistEntries> entries, @NotNull Long historyId, @NotNull Connection con)
            throws ServiceException {
        // Overwrites any ID already in the rows, so all of them belong to historyId.
        entries.forEach(e -> e.setWorkflowHistoryId(historyId));
        try {
            insertAll(entries, con);
        } catch (ValidationException | SQLException e) {
            // Validation and SQL failures both surface as one ServiceException naming the history
            // entry.
            throw new ServiceException("Cannot store the entries of history entry " + historyId, e);
        }
    }

    /** @return the details of the history entry by name */
    @NotNull
    public Map<String, Object> loadAsMap(@NotNull Long historyId, @NotNull Connection con) throws SQLException {
        WRejHistEntries filter = new WRejHistEntries();
        filter.setWorkflowHistoryId(historyId);
        // A repeated name keeps its first position and its last value.
        Map<String, Object> result = new LinkedHashMap<>();
        for (WRejHistEntries e : findByExample(filter, con)) {
            result.put(e.getName(), e.getValue());
        }
        return result;
    }
}
