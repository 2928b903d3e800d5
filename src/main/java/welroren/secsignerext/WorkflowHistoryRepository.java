/*
 * Binds WorkflowHistory persistence to the signature portal per request: BaseDao supplies the
 * EntityRepository operations, while this class hands it the PortfolioStateTransitioner DAO, fresh
 * WorkflowHistory entities and the request's injected Connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflowHistory;

/**
 * Repository for WorkflowHistory rows on the injected request connection, through the
 * PortfolioStateTransitioner DAO.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflowHistoryRepository extends BaseDao<WorkflowHistory> implements WorkflowHistoryStore {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<WorkflowHistory> getDao() {
        // The DAO is looked up on every call rather than kept in a field.
        return DaoFactory.getDao(PortfolioStateTransitioner.class);
    }

    @Override
    protected WorkflowHistory newEntity() {
        return new WorkflowHistory();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
