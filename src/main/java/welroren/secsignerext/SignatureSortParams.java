/*
 * Holds search, filter, sort and grouping inputs for the signature history exactly as the caller
 * gives them. The has checks treat null and empty strings alike, and getSortOrder reduces any
 * direction to one of two fixed values.
 */
package welroren.secsignerext;

import java.io.Serial;

import org.jetbrains.annotations.NotNull;

/**
 * Immuteable class, containing the parameters for the signature history
 */
public class SignatureSortParams extends TransferObject {

    @Serial
    private static final long serialVersionUID = 202511271L;

    private String searchText;

    private String statusFilter;

    private String sortColumn;

    private String sortDirection;

    /**
     * sorting grouping column
     */
    private String groupColumn;

    public SignatureSortParams(String searchText, String statusFilter, String sortColumn, String sortDirection, String groupColumn) {
        this.searchText = searchText;
        this.statusFilter = statusFilter;
        this.sortColumn = sortColumn;
        this.sortDirection = sortDirection;
        this.groupColumn = groupColumn;
    }

    public boolean hasSearchText() {
        return !StringUtils.isEmpty(searchText);
    }

    public boolean hasStatusFilter() {
        return !StringUtils.isEmpty(statusFilter);
    }

    public boolean hasSortColumn() {
        return !StringUtils.isEmpty(sortColumn);
    }

    public boolean hasSortDirection() {
        return !StringUtils.isEmpty(sortDirection);
    }

    public boolean hasGroupColumn() {
        return !StringUtils.isEmpty(groupColumn);
    }

    /**
     * Returned as given, so it may be null or empty; hasSortColumn tells which case applies.
     */
    public String getSortColumn() {
        return sortColumn;
    }

    @NotNull
    public String getSortOrder() {
        // hasSortDirection is evaluated first, so a null direction never reaches equalsIgnoreCase.
        // Example: "desc" gives "DESC", while null, "" or "down" give "ASC".
        return hasSortDirection() && sortDirection.equalsIgnoreCase("DESC") ? "DESC" : "ASC";
    }

    public String getGroupColumn() {
        return groupColumn;
    }
}
