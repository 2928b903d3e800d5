/*
 * Supplies BaseDao with what it needs for WorkflDocTmplt rows: the query object, the injected
 * request connection and blank entities, while flush is passed on to that query object.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflDocTmplt;

/**
 * Repository for WorkflDocTmplt rows. It uses the injected request connection and a TemplateDao
 * query object.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflDocTmpltRepository extends BaseDao<WorkflDocTmplt> implements WorkflDocTmpltStore {
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<WorkflDocTmplt> getDao() {
        return DaoFactory.getDao(TemplateDao.class);
    }

    @Override
    protected WorkflDocTmplt newEntity() {
        return new WorkflDocTmplt();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    public void flush() {
        // The DAO is fetched from DaoFactory again on each call here, not kept in a field.
        getDao().flush();
    }
}
