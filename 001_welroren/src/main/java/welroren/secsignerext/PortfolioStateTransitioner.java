package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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
        history.setStatusId((long) statusId);
        try {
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
        filter.setOrderBy("workflowHistoryId");
        return findByExample(filter, con);
    }

    /** @return the status of the portfolio's latest history entry, or null without history */
    @Nullable
    public Long findStatus(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
        List<WorkflowHistory> history = loadByPortfolio(portfolioId, con);
        return history.isEmpty() ? null : history.get(history.size() - 1).getStatusId();
    }
}
