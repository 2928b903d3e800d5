package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflApprovData;

/**
 * Data access for the signer data of portfolio approvals.
 */
public class ApprovDataDeleter extends AbstractDao<WorkflApprovData> {

    public ApprovDataDeleter(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WorkflApprovData newEntity() {
        return new WorkflApprovData();
    }

    /** Deletes the rows of the portfolio. @return the number of deleted rows */
    public long deleteByPortfolioId(Long portfolioId, Connection con) throws SQLException, ServiceException {
        WorkflApprovData filter = new WorkflApprovData();
        filter.setPortfolioId(portfolioId);
        return delete(filter, con);
    }
}
