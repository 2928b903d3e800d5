package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflDocTmplt;

/**
 * Repository for WorkflDocTmplt rows. It uses the injected request connection and a TemplateDao
 * query object.
 */
@Component(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST, singleton = false)
public class WorkflDocTmpltRepository extends BaseDao<WorkflDocTmplt> implements WorkflDocTmpltStore {
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<WorkflDocTmplt> createQuery() {
        return DaoFactory.get(TemplateDao.class);
    }

    @Override
    protected WorkflDocTmplt newEntity() {
        return new WorkflDocTmplt();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
