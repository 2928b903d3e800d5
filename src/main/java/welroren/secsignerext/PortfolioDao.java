/*
 * A request-scoped repository of WorkflPortfolio rows: BaseDao gets three things from it, the
 * shared WorkflowPortfolioService2 DAO, new empty entities, and the injected request connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Repository for WorkflPortfolio rows on the request's connection, over {@link WorkflowPortfolioService2}.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class PortfolioDao extends BaseDao<WorkflPortfolio> {

    /**
     * Injected per request; this class only hands it out and never opens or closes it.
     */
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<WorkflPortfolio> getDao() {
        return DaoFactory.getDao(WorkflowPortfolioService2.class);
    }

    @Override
    protected WorkflPortfolio newEntity() {
        return new WorkflPortfolio();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
