package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPfRefuse;

/**
 * Data access for the refusals of portfolio steps.
 */
public class RefuseDeleter extends AbstractDao<WorkflPfRefuse> {

    public RefuseDeleter(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WorkflPfRefuse newEntity() {
        return new WorkflPfRefuse();
    }

    /** Deletes the rows of the portfolio. @return the number of deleted rows */
    public long deleteByPortfolioId(Long portfolioId, Connection con) throws SQLException, ServiceException {
        WorkflPfRefuse filter = new WorkflPfRefuse();
        filter.setWorkflPortfolioId(portfolioId);
        return delete(filter, con);
    }
}
