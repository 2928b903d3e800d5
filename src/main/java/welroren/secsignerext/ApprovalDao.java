package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfApproval;

/**
 * Data access for the approval entries of portfolio steps.
 */
public class ApprovalDao extends AbstractDao<WorkflPfApproval> {

    public ApprovalDao(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WorkflPfApproval newEntity() {
        return new WorkflPfApproval();
    }

    /** Deletes the rows of the portfolio. @return the number of deleted rows */
    public long deleteByPortfolioId(Long portfolioId, Connection con) throws SQLException, ServiceException {
        WorkflPfApproval filter = new WorkflPfApproval();
        filter.setWorkflPortfolioId(portfolioId);
        return delete(filter, con);
    }

    /** @return the first approval entry of the portfolio, or null if it has none */
    public WorkflPfApproval findByPortfolio(Long portfolioId, Connection con) throws SQLException {
        WorkflPfApproval filter = new WorkflPfApproval();
        filter.setWorkflPortfolioId(portfolioId);
        List<WorkflPfApproval> found = findByExample(filter, con);
        return found.isEmpty() ? null : found.get(0);
    }
}
