package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.WorkflClosure;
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

    /**
     * @return the closures of the portfolio to call: with erased only those sent on errors, with
     *         rejected only those sent on rejection, otherwise all of them
     */
    public List<WorkflClosure> loadClosures(Long portfolioId, Boolean erased, Boolean rejected, Connection con)
            throws SQLException, ServiceException {
        List<WorkflClosure> closures = new ArrayList<>();
        WorkflowClosureDao closureDao = DaoFactory.getDao(WorkflowClosureDao.class);
        for (WorkflPfClosure pfClosure : findByPortfolioId(portfolioId, con)) {
            WorkflClosure closure = closureDao.findById(pfClosure.getWorkflClosureId(), con);
            if (closure != null && (!Boolean.TRUE.equals(erased) || Boolean.TRUE.equals(closure.getSendWhenError()))
                    && (!Boolean.TRUE.equals(rejected) || Boolean.TRUE.equals(closure.getSendWhenRejected()))) {
                closures.add(closure);
            }
        }
        return closures;
    }
}
