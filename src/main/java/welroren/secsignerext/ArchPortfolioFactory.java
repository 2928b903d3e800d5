/*
 * Builds an ArchPortfolio search for one organisation from a PortfolioQuery. The portfolio gets a
 * sort clause, a startedDate range and, per filter, either a direct condition, a joined ArchFilter
 * sub-search, or both. Each free-text query term becomes a further joined ArchFilter matched with
 * LIKE. Every join links on archPortfolioId and repeats the query's date window on
 * workflowStarted.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchFilter;
import welroren.archive.bo.ArchPortfolio;

public class ArchPortfolioFactory {

    /**
     * Both arguments are checked up front and a null one throws NullPointerException with the
     * given message.
     */
    public static ArchPortfolio buildPortfolio(@NotNull PortfolioQuery query, @NotNull Long orgId) throws ValidationException {
        Objects.requireNonNull(query, "QueryParams cannot be null.");
        Objects.requireNonNull(orgId, "Organization ID cannot be null.");

        ArchPortfolio portfolio = new ArchPortfolio();
        portfolio.setApiVersion(ApiVersion.V2.name());
        portfolio.setOrgId(orgId);
        portfolio.setOrderBy(buildSortClause(query));

        portfolio.addCondition("startedDate", Entity.BETWEEN, query.getFrom(), query.getTo());

        // A filter type that is both a portfolio column and a filter column runs both branches,
        // adding a direct condition and a join.
        for (FilterDto filterDto : query.getFilters()) {
            if (filterDto.getType().isPortfolioColumn()) {
                portfolio.addCondition(filterDto.getType().getColumnName(), filterDto.getOperator().getSqlType(), filterDto.getTypedValue());
            }

            if (filterDto.getType().isFilterColumn()) {
                ArchFilter filter = new ArchFilter();
                filter.setOrgId(orgId);
                filter.setFilterType(filterDto.getType().getFilterType().getValue());
                filter.addCondition("workflowStarted", Entity.BETWEEN, query.getFrom(), query.getTo());
                filter.addCondition("filterValue", filterDto.getOperator().getSqlType(), filterDto.getValue());
                filter.setSelectListPattern(new ArchFilter());
                // The join ties each filter row to its portfolio by archPortfolioId on both sides.
                portfolio.addJoin(filter, new String[]{"archPortfolioId"}, new String[]{"archPortfolioId"});
            }
        }

        if (query.getQuery().isPresent()) {
            // Each parsed term gets its own join, so with "lease contract" split into two terms
            // the portfolio carries two LIKE joins.
            List<String> queryTerms = QueryTerm.parse(query.getQuery().get()).stream().map(QueryTerm::term).collect(Collectors.toList());
            for (String queryTerm: queryTerms) {
                ArchFilter filter = new ArchFilter();
                filter.setFilterType(ArchFilterType.QUERY_TERMS.getValue());
                filter.setOrgId(orgId);
                filter.addCondition("workflowStarted", Entity.BETWEEN, query.getFrom(), query.getTo());
                // The term is wrapped in percent signs for a substring match, for example "lease"
                // becomes "%lease%".
                filter.addCondition("filterValue", Entity.LIKE, "%" + queryTerm + "%");
                filter.setSelectListPattern(new ArchFilter());
                portfolio.addJoin(filter, new String[]{"archPortfolioId"}, new String[]{"archPortfolioId"});
            }
        }

        return portfolio;
    }

    private static String buildSortClause(@NotNull PortfolioQuery query) {
        // The field label and direction are joined by a space, for example label "startedDate"
        // with ascending true gives "startedDate ASC".
        return query.getSortField().getLabel() + ' ' + (query.isAscending() ? "ASC" : "DESC");
    }
}
