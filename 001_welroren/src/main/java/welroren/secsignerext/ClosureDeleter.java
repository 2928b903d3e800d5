package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfClosure;

/**
 * Data access for the closure actions of portfolios.
 */
public class ClosureDeleter extends AbstractDao<WorkflPfClosure> {

    public ClosureDeleter(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WorkflPfClosure newEntity() {
        return new WorkflPfClosure();
    }

    /** Deletes the rows of the portfolio. @return the number of deleted rows */
    public long deleteByPortfolioId(Long portfolioId, Connection con) throws SQLException, ServiceException {
        WorkflPfClosure filter = new WorkflPfClosure();
        filter.setWorkflPortfolioId(portfolioId);
        return delete(filter, con);
    }

    /** @return the closure actions of the portfolio */
    public List<WorkflPfClosure> findByPortfolioId(Long portfolioId, Connection con) throws SQLException {
        WorkflPfClosure filter = new WorkflPfClosure();
        filter.setWorkflPortfolioId(portfolioId);
        return findByExample(filter, con);
    }
}
