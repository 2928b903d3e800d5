/*
 * Holds one archive search: an optional free text, a started-date range, the sort column with its
 * direction and a set of filters. Every field is set once in the constructor. The sort label is
 * resolved there into a SearchSortColumn, so a bad label fails when the query is built and readers
 * never see a raw string.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

/**
 * Search over archived portfolios: free text, the started-date range, sort order and filters.
 */
public class PortfolioQuery {

    private final Optional<String> query;
    private final Date from;
    private final Date to;
    private final SearchSortColumn sortField;
    private final boolean ascending;
    private final Set<FilterDto> filters;

    /**
     * @param sortField the database field label of a {@link SearchSortColumn}; an unknown one throws
     */
    public PortfolioQuery(Optional<String> query, Date from, Date to, String sortField, boolean ascending, Set<FilterDto> filters) {
        this.query = query;
        this.from = from;
        this.to = to;
        // An unknown label throws here, so no PortfolioQuery exists with an unresolved sort
        // column.
        this.sortField = SearchSortColumn.fromLabel(sortField);
        this.ascending = ascending;
        this.filters = filters;
    }

    public Optional<String> getQuery() {
        return query;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public SearchSortColumn getSortField() {
        return sortField;
    }

    public boolean isAscending() {
        return ascending;
    }

    public Set<FilterDto> getFilters() {
        return filters;
    }

    @Override
    public String toString() {
        // The query must be a non-null Optional; an empty one prints as an empty string, e.g.
        // "query=, from=...".
        return "PortfolioQuery[query=" + query.orElse("") + ", from=" + from + ", to=" + to + ", sortField=" + sortField
                + ", ascending=" + ascending + ", filters=" + filters + ']';
    }
}
