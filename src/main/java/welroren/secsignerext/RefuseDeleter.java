package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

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
    public long deleteByPortfolioId(Long portfolioId, Connection con) throws SQLException, ServiceException, ConditionException {
        WorkflPfRefuse filter = new WorkflPfRefuse();
        filter.setWorkflPortfolioId(portfolioId);
        return delete(filter, con);
    }

    /**
     * @param refused true for the refusal of the portfolio itself, false for the refusal whose
     *        resubmission (clone) the portfolio is
     * @return the first matching refusal, or null
     */
    public WorkflPfRefuse loadByPortfolio(Long portfolioId, boolean refused, Connection con) throws SQLException {
        WorkflPfRefuse filter = new WorkflPfRefuse();
        if (refused) {
            filter.setWorkflPortfolioId(portfolioId);
        } else {
            filter.setClonePortfolioId(portfolioId);
        }
        List<WorkflPfRefuse> found = findByExample(filter, con);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Writes the values to the refusal row with the ID. @return the number of updated rows */
    public long update(WorkflPfRefuse values, Long id, Connection con) throws ValidationException, SQLException, ServiceException {
        WorkflPfRefuse filter = new WorkflPfRefuse();
        filter.setId(id);
        return update(values, filter, con);
    }
}
