package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfUpldDoc;

/**
 * Data access for the documents uploaded at portfolio steps.
 */
public class UploadDocDeleter extends AbstractDao<WorkflPfUpldDoc> {

    public UploadDocDeleter(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WorkflPfUpldDoc newEntity() {
        return new WorkflPfUpldDoc();
    }

    /** @return the documents uploaded in the portfolio */
    public List<WorkflPfUpldDoc> findByPortfolioId(Long portfolioId, Connection con) throws SQLException {
        WorkflPfUpldDoc filter = new WorkflPfUpldDoc();
        filter.setWorkflPortfolioId(portfolioId);
        return findByExample(filter, con);
    }
}
