/*
 * Request-scoped repository for workflow document history. It wires the injected connection and a
 * DAO from DaoFactory into BaseDao.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflDocHistory;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflDocHistoryRepository extends BaseDao<WorkflDocHistory>
        implements WorkflDocHistoryStore {

    @Injected
    private Connection connection;

    /**
     * A DAO is requested from the factory on each call.
     */
    @Override
    protected AbstractDao<WorkflDocHistory> getDao() {
        return DaoFactory.getDao(DocHistoryDao.class);
    }

    @Override
    protected WorkflDocHistory newEntity() {
        return new WorkflDocHistory();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
