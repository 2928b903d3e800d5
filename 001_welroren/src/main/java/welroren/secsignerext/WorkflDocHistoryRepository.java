package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflDocHistory;

/**
 * Repository for WorkflDocHistory rows. It uses the injected request connection and a
 * DocHistoryDao query object.
 */
@Component(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST, singleton = false)
public class WorkflDocHistoryRepository extends BaseDao<WorkflDocHistory>
        implements WorkflDocHistoryStore {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<WorkflDocHistory> createQuery() {
        return DaoFactory.get(DocHistoryDao.class);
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
