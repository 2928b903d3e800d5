/*
 * Request-scoped repository for workflow document access entries. It wires the injected connection
 * and a DAO from DaoFactory into BaseDao.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflDocAccess;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflDocAccessRepository extends BaseDao<WorkflDocAccess> implements WorkflDocAccessStore {
    @Injected
    private Connection connection;

    /**
     * A DAO is requested from the factory on each call.
     */
    @Override
    protected AbstractDao<WorkflDocAccess> getDao() {
        return DaoFactory.getDao(DocRestrictionDao.class);
    }

    @Override
    protected WorkflDocAccess newEntity() {
        return new WorkflDocAccess();
    }

    @Override
    protected Connection getConnection() {
        return connection;}
}
