package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfMessage;

/**
 * Data access for the messages of portfolio steps.
 */
public class WorkflowMessageDao extends AbstractDao<WorkflPfMessage> {

    public WorkflowMessageDao(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WorkflPfMessage newEntity() {
        return new WorkflPfMessage();
    }

    /** @return the messages of one step of the portfolio */
    public List<WorkflPfMessage> getMessages(@NotNull Long portfolioId, @NotNull Long stepId, @NotNull Connection con) throws SQLException {
        WorkflPfMessage filter = new WorkflPfMessage();
        filter.setWorkflPortfolioId(portfolioId);
        filter.setWorkflPfStepId(stepId);
        return findByExample(filter, con);
    }

    /** @return the messages of all steps of the portfolio */
    public List<WorkflPfMessage> findByPortfolioId(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
        WorkflPfMessage filter = new WorkflPfMessage();
        filter.setWorkflPortfolioId(portfolioId);
        return findByExample(filter, con);
    }
}
