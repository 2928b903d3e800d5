package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WPfApprEntries;

/**
 * Data access for the name/value entries stored with a portfolio approval.
 */
public class ApprovalEntryDao extends AbstractDao<WPfApprEntries> {

    public ApprovalEntryDao(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WPfApprEntries newEntity() {
        return new WPfApprEntries();
    }

    /** Stores the entries under the approval. */
    public void insertAll(@NotNull List<WPfApprEntries> entries, @NotNull Long approvalId, @NotNull Connection con)
            throws ServiceException {
        entries.forEach(e -> e.setApprovalId(approvalId));
        try {
            insertAll(entries, con);
        } catch (ValidationException | SQLException e) {
            throw new ServiceException("Cannot store the entries of approval " + approvalId, e);
        }
    }

    /** Deletes the entries of the approval. @return the number of deleted rows */
    public long deleteAll(@NotNull Long approvalId, @NotNull Connection con) throws SQLException, ServiceException {
        WPfApprEntries filter = new WPfApprEntries();
        filter.setApprovalId(approvalId);
        return delete(filter, con);
    }

    /**
     * @return the entries of the approval by name; a value stored as a JSON array (see
     *         {@link JsonUtil#toJson(Object)}) is read back as a list, any other value as text
     */
    @NotNull
    public Map<String, Object> loadAll(@NotNull Long approvalId, @NotNull Connection con) throws SQLException {
        WPfApprEntries filter = new WPfApprEntries();
        filter.setApprovalId(approvalId);
        Map<String, Object> result = new LinkedHashMap<>();
        for (WPfApprEntries e : findByExample(filter, con)) {
            Object value = e.getValue();
            if (value != null && e.getValue().startsWith("[")) {
                try {
                    value = JsonUtil.parse(e.getValue());
                } catch (IllegalArgumentException notJson) {
                    // plain text that only starts like an array
                }
            }
            result.put(e.getName(), value);
        }
        return result;
    }
}
