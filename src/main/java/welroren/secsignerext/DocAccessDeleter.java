package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfDocAccess;

/**
 * Data access for the document access of portfolio steps.
 */
public class DocAccessDeleter extends AbstractDao<WorkflPfDocAccess> {

    public DocAccessDeleter(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WorkflPfDocAccess newEntity() {
        return new WorkflPfDocAccess();
    }

    /** @return the document access entries of one step of the portfolio */
    public List<WorkflPfDocAccess> findByPortfolioAndStep(Long portfolioId, Long stepId, Connection con) throws SQLException {
        WorkflPfDocAccess filter = new WorkflPfDocAccess();
        filter.setWorkflPortfolioId(portfolioId);
        filter.setWorkflPfStepId(stepId);
        return findByExample(filter, con);
    }
}
