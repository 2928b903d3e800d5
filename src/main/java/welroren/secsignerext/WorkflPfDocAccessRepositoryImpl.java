package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflPfDocAccess;

/**
 * Repository implementation for accessing and managing {@link WorkflPfDocAccess} entities.
 * Extends {@link BaseDao} to provide CRUD operations specific to {@link WorkflPfDocAccess}.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflPfDocAccessRepositoryImpl extends BaseDao<WorkflPfDocAccess> implements WorkflPfDocAccessRepository {

    /**
     * The injected request-scoped connection is handed to the base class through getConnection.
     * Nothing in this class opens or closes it.
     */
    @Injected
    private Connection connection;

    /**
     * Returns the DAO instance for handling database operations on {@link WorkflPfDocAccess} entities.
     *
     * @return the {@link DocAccessDeleter}
     */
    @Override
    protected AbstractDao<WorkflPfDocAccess> getDao() {
        // The DAO is DocAccessDeleter. The return type requires it to be an AbstractDao of
        // WorkflPfDocAccess.
        return DaoFactory.getDao(DocAccessDeleter.class);
    }

    /**
     * Creates a new instance of {@link WorkflPfDocAccess}.
     *
     * @return a new instance of {@link WorkflPfDocAccess}
     */
    @Override
    protected WorkflPfDocAccess newEntity() {
        return new WorkflPfDocAccess();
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
