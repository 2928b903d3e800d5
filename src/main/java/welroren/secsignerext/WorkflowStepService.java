package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Loads the workflow portfolios of an organisation for the signature portal.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflowStepService {

    @Injected @NotNull private Connection connection;

    /**
     * @param includeRemoved whether a deleted portfolio is returned too
     * @param session the session the portfolio is loaded for (the request's {@link SessionContext} or {@link ServerConfig})
     * @return the portfolio of the organisation with the ID
     * @throws WorkflowException (404) if the organisation has no such portfolio, (500) if it cannot be read
     */
    @NotNull
    public WorkflPortfolio findPortfolio(@NotNull Long orgId, @NotNull Long portfolioId, boolean includeRemoved,
            @Nullable Object session) throws WorkflowException {
        WorkflPortfolio portfolio;
        try {
            portfolio = DaoFactory.getDao(WorkflowPortfolioService2.class).findById(portfolioId, connection);
        } catch (SQLException | ServiceException e) {
            throw new WorkflowException("Cannot load workflow portfolio with ID '" + portfolioId + "'.", e);
        }
        if (portfolio == null || !Objects.equals(portfolio.getOrgId(), orgId)
                || (!includeRemoved && isRemoved(portfolio))) {
            throw new WorkflowException("Workflow portfolio with ID '" + portfolioId + "' not found.", 404);
        }
        return portfolio;
    }

    private static boolean isRemoved(@NotNull WorkflPortfolio portfolio) {
        Integer stateId = portfolio.getWorkflPfStatusId();
        PortfolioState state = stateId == null ? null : PortfolioState.fromStateId(stateId);
        return state != null && state.getStatus() == PortfolioStatus.DELETED;
    }
}
