package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflPfUpldDoc;

/**
 * Repository implementation for accessing and managing {@link WorkflPfUpldDoc} entities.
 * Extends {@link BaseDao} to provide CRUD operations specific to {@link WorkflPfUpldDoc}.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflPfUpldDocRepositoryImpl extends BaseDao<WorkflPfUpldDoc> implements WorkflPfUpldDocRepository {

    /**
     * The injected request-scoped connection is handed to the base class through getConnection.
     * Nothing in this class opens or closes it.
     */
    @Injected
    private Connection connection;

    /**
     * Returns the DAO instance for handling database operations on {@link WorkflPfUpldDoc} entities.
     *
     * @return the {@link UploadDocDeleter}
     */
    @Override
    protected AbstractDao<WorkflPfUpldDoc> getDao() {
        // The DAO is UploadDocDeleter. The return type requires it to be an AbstractDao of
        // WorkflPfUpldDoc.
        return DaoFactory.getDao(UploadDocDeleter.class);
    }

    /**
     * Creates a new instance of {@link WorkflPfUpldDoc}.
     *
     * @return a new instance of {@link WorkflPfUpldDoc}
     */
    @Override
    protected WorkflPfUpldDoc newEntity() {
        return new WorkflPfUpldDoc();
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
