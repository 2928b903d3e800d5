package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflPfStep;

/**
 * Repository implementation for accessing and managing {@link WorkflPfStep} entities.
 * Extends {@link BaseDao} to provide CRUD operations specific to {@link WorkflPfStep}.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflPfStepRepositoryImpl extends BaseDao<WorkflPfStep> implements WorkflPfStepRepository {

    /**
     * The injected request-scoped connection is handed to the base class through getConnection.
     * This class never opens or closes it.
     */
    @Injected
    private Connection connection;

    /**
     * Returns the DAO instance for handling database operations on {@link WorkflPfStep} entities.
     *
     * @return the {@link WorkflPfStepDao}
     */
    @Override
    protected AbstractDao<WorkflPfStep> getDao() {
        // The return type requires WorkflPfStepDao to serve WorkflPfStep entities.
        return DaoFactory.getDao(WorkflPfStepDao.class);
    }

    /**
     * Creates a new instance of {@link WorkflPfStep}.
     *
     * @return a new instance of {@link WorkflPfStep}
     */
    @Override
    protected WorkflPfStep newEntity() {
        return new WorkflPfStep();
    }

    /**
     * Provides the database connection used by this repository.
     *
     * @return the database connection
     */
    @Override
    protected Connection getConnection() {
        return connection;
    }
}
