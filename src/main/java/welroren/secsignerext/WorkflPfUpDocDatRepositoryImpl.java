package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflPfUpDocDat;

/**
 * Repository implementation for accessing and managing {@link WorkflPfUpDocDat} entities.
 * <p>
 * Extends {@link BaseDao} to provide CRUD operations specific to {@link WorkflPfUpDocDat}.
 * </p>
 *
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflPfUpDocDatRepositoryImpl extends BaseDao<WorkflPfUpDocDat> implements WorkflPfUpDocDatRepository {

    /**
     * The injected request-scoped connection is handed to the base class through getConnection.
     * Nothing in this class opens or closes it.
     */
    @Injected
    private Connection connection;

    /**
     * Returns the DAO (Data Access Object) instance for handling database operations on {@link WorkflPfUpDocDat} entities.
     *
     * @return the {@link UploadDocDatDeleter}
     */
    @Override
    protected AbstractDao<WorkflPfUpDocDat> getDao() {
        // The DAO is UploadDocDatDeleter. The return type requires it to be an AbstractDao of
        // WorkflPfUpDocDat.
        return DaoFactory.getDao(UploadDocDatDeleter.class);
    }

    /**
     * Creates a new instance of {@link WorkflPfUpDocDat}.
     *
     * @return a new instance of {@link WorkflPfUpDocDat}
     */
    @Override
    protected WorkflPfUpDocDat newEntity() {
        return new WorkflPfUpDocDat();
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
