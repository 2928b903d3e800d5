package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfManager;

/**
 * Data access for the managers of portfolios.
 */
public class ManagerDeleter extends AbstractDao<WorkflPfManager> {

    public ManagerDeleter(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WorkflPfManager newEntity() {
        return new WorkflPfManager();
    }

    /** Deletes the rows of the portfolio. @return the number of deleted rows */
    public long deleteByPortfolioId(Long portfolioId, Connection con) throws SQLException, ServiceException {
        WorkflPfManager filter = new WorkflPfManager();
        filter.setWorkflPortfolioId(portfolioId);
        return delete(filter, con);
    }

    /** @return the rows of the portfolio */
    public List<WorkflPfManager> findByPortfolioId(Long portfolioId, Connection con) throws SQLException {
        WorkflPfManager filter = new WorkflPfManager();
        filter.setWorkflPortfolioId(portfolioId);
        return findByExample(filter, con);
    }

    /** @return the ids of the portfolios with an entry for the contact directory group */
    public List<Long> findPortfolioIdsByContactDirGroup(@NotNull Long contactDirGroupId, @NotNull Connection con) throws SQLException {
        WorkflPfManager filter = newEntity();
        filter.setContactDirGroupId(contactDirGroupId);
        List<Long> ids = new ArrayList<>();
        for (WorkflPfManager entry : findByExample(filter, con)) {
            ids.add(entry.getPortfolioId());
        }
        return ids;
    }
}
