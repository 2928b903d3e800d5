/*
 * Writes and reads the status history of portfolios through the inherited DAO methods, always on
 * the caller's connection. transition adds one WorkflowHistory row whose ids are copied from the
 * portfolio's current step, template, context and transaction. The readers filter rows by
 * portfolio, and for findHistory also by step. They order rows by workflowHistoryId, so id order
 * stands for time order. findStatusHistory and findStatus both work on loadByPortfolio's ascending
 * list: the first reverses it, the second takes its last element.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowHistory;

/**
 * Data access for the history of portfolios: each change of a portfolio's status is one row.
 */
public class PortfolioStateTransitioner extends AbstractDao<WorkflowHistory> {

    public PortfolioStateTransitioner(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WorkflowHistory newEntity() {
        return new WorkflowHistory();
    }

    /** Records that the portfolio, at its current step, reached the status. */
    public void transition(@NotNull WorkflPortfolio portfolio, int statusId, @NotNull Connection con)
            throws SQLException, ServiceException {
        WorkflowHistory history = new WorkflowHistory();
        history.setOrgId(portfolio.getOrgId());
        history.setWorkflPortfolioId(portfolio.getId());
        history.setWorkflPfStepId(portfolio.getWorkflPfStepId());
        history.setWorkflowTemplateId(portfolio.getWorkflowTemplateId());
        history.setWorkflowContextId(portfolio.getWorkflowContextId());
        history.setTransactionId(portfolio.getTransactionId());
        // The history stores the status as a Long, so the int is widened here.
        history.setStatusId((long) statusId);
        try {
            // A ValidationException from the insert is wrapped in a ServiceException naming the
            // status and portfolio; an SQLException passes through unchanged.
            insert(history, con);
        } catch (ValidationException e) {
            throw new ServiceException("Cannot record status " + statusId + " of portfolio " + portfolio.getId(), e);
        }
    }

    /** @return the history of the portfolio, oldest first */
    @NotNull
    public List<WorkflowHistory> loadByPortfolio(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
        WorkflowHistory filter = new WorkflowHistory();
        filter.setWorkflPortfolioId(portfolioId);
        // Ascending ids put the latest row last, which findStatus and findStatusHistory rely on.
        filter.setOrderBy("workflowHistoryId");
        return findByExample(filter, con);
    }

    /** @return the statuses of the portfolio's history, newest first */
    @NotNull
    public List<Integer> findStatusHistory(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
        List<WorkflowHistory> history = loadByPortfolio(portfolioId, con);
        List<Integer> statuses = new ArrayList<>(history.size());
        // Walking backwards gives newest first, and rows without a status are skipped, so the list
        // can be shorter than the history. For example, statuses [3, null, 20] stored oldest first
        // give [20, 3].
        for (int i = history.size() - 1; i >= 0; i--) {
            if (history.get(i).getStatusId() != null) {
                statuses.add(history.get(i).getStatusId().intValue());
            }
        }
        return statuses;
    }

    /** @return the document entries of the step's history entries in one of the states, newest first */
    @NotNull
    public List<WorkflDocHistory> findHistory(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step,
            @NotNull Set<PortfolioState> states, @NotNull Connection con) throws SQLException {
        WorkflowHistory filter = new WorkflowHistory();
        filter.setWorkflPortfolioId(portfolio.getId());
        filter.setWorkflPfStepId(step.getId());
        // Descending ids give newest first, and each matching row's document entries are appended
        // in that order.
        filter.setOrderBy("workflowHistoryId DESC");
        List<WorkflDocHistory> result = new ArrayList<>();
        for (WorkflowHistory history : findByExample(filter, con)) {
            Long statusId = history.getStatusId();
            // A row matches when its status, as an int, equals the id of any given state; rows
            // without a status never match. Each matching row costs one more query for its
            // document entries.
            if (statusId != null && states.stream().anyMatch(state -> state.getStateId() == statusId.intValue())) {
                WorkflDocHistory docFilter = new WorkflDocHistory();
                docFilter.setWorkflowHistoryId(history.getId());
                result.addAll(findByExample(docFilter, con));
            }
        }
        return result;
    }

    /** @return the status of the portfolio's latest history entry, or null without history */
    @Nullable
    public Long findStatus(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
        List<WorkflowHistory> history = loadByPortfolio(portfolioId, con);
        // The last element is the latest row. The result is also null when that row has no status.
        return history.isEmpty() ? null : history.get(history.size() - 1).getStatusId();
    }
}
