package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.FormWorkflowStep;

/**
 * Repository implementation for accessing and managing {@link FormWorkflowStep} entities.
 * <p>
 * Extends {@link BaseDao} to provide basic CRUD operations for {@link FormWorkflowStep} entities.
 * </p>
 *
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class FormWorkflowStepRepositoryImpl extends BaseDao<FormWorkflowStep> implements FormWorkflowStepRepository {

    /**
     * The injected request-scoped connection is handed to the base class through getConnection.
     * Nothing in this class opens or closes it.
     */
    @Injected
    private Connection connection;

    /**
     * Returns the DAO instance to handle database operations for {@link FormWorkflowStep} entities.
     *
     * @return the {@link FormWorkflowStepDao} instance
     */
    @Override
    protected AbstractDao<FormWorkflowStep> getDao() {
        // The return type requires FormWorkflowStepDao to be an AbstractDao of FormWorkflowStep.
        return DaoFactory.getDao(FormWorkflowStepDao.class);
    }

    /**
     * Creates a new instance of {@link FormWorkflowStep}.
     *
     * @return a new instance of {@link FormWorkflowStep}
     */
    @Override
    protected FormWorkflowStep newEntity() {
        return new FormWorkflowStep();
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
