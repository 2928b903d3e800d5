package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfObserver;

/**
 * Data access for the observers of portfolios.
 */
public class ObserverDeleter extends AbstractDao<WorkflPfObserver> {

    public ObserverDeleter(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WorkflPfObserver newEntity() {
        return new WorkflPfObserver();
    }

    /** Deletes the rows of the portfolio. @return the number of deleted rows */
    public long deleteByPortfolioId(Long portfolioId, Connection con) throws SQLException, ServiceException {
        WorkflPfObserver filter = new WorkflPfObserver();
        filter.setWorkflPortfolioId(portfolioId);
        return delete(filter, con);
    }

    /** Deletes the portfolio's observer rows of the signer's user or group. @return the number of deleted rows */
    public long delete(WflPfStepSigner signer, Long portfolioId, Connection con) throws SQLException, ServiceException {
        WorkflPfObserver filter = new WorkflPfObserver();
        filter.setWorkflPortfolioId(portfolioId);
        filter.setOwnerUserId(signer.getUserIdId());
        filter.setGenericUserGroupId(signer.getUserGroupId());
        return delete(filter, con);
    }

    /** @return the rows of the portfolio */
    public List<WorkflPfObserver> findByPortfolioId(Long portfolioId, Connection con) throws SQLException {
        WorkflPfObserver filter = new WorkflPfObserver();
        filter.setWorkflPortfolioId(portfolioId);
        return findByExample(filter, con);
    }

    /** @return the ids of the portfolios with an entry for the contact directory group */
    public List<Long> findPortfolioIdsByContactDirGroup(@NotNull Long contactDirGroupId, @NotNull Connection con) throws SQLException {
        WorkflPfObserver filter = newEntity();
        filter.setContactDirGroupId(contactDirGroupId);
        List<Long> ids = new ArrayList<>();
        for (WorkflPfObserver entry : findByExample(filter, con)) {
            ids.add(entry.getPortfolioId());
        }
        return ids;
    }
}
