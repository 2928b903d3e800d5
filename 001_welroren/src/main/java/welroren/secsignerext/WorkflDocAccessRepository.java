package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflDocAccess;

/**
 * Repository for WorkflDocAccess rows. It uses the injected request connection and a
 * DocRestrictionDao query object.
 */
@Component(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST, singleton = false)
public class WorkflDocAccessRepository extends BaseDao<WorkflDocAccess> implements WorkflDocAccessStore {
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<WorkflDocAccess> createQuery() {
        return DaoFactory.get(DocRestrictionDao.class);
    }

    @Override
    protected WorkflDocAccess newEntity() {
        return new WorkflDocAccess();
    }

    @Override
    protected Connection getConnection() {
        return connection;}
}
