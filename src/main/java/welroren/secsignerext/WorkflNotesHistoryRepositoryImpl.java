package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflNotesHistory;

/**
 * Repository implementation for accessing and managing {@link WorkflNotesHistory} entities.
 * <p>
 * Extends {@link BaseDao} to provide basic CRUD operations for {@link WorkflNotesHistory} entities.
 * </p>
 *
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflNotesHistoryRepositoryImpl extends BaseDao<WorkflNotesHistory> implements WorkflNotesHistoryRepository {

    /**
     * The injected request-scoped connection is handed to the base class through getConnection.
     * Nothing in this class opens or closes it.
     */
    @Injected
    private Connection connection;

    /**
     * Returns the DAO instance to handle database operations for {@link WorkflNotesHistory} entities.
     *
     * @return the {@link NotesHistoryDao} instance
     */
    @Override
    protected AbstractDao<WorkflNotesHistory> getDao() {
        // The entity is WorkflNotesHistory but the DAO is NotesHistoryDao. The return type ties
        // the two together.
        return DaoFactory.getDao(NotesHistoryDao.class);
    }

    /**
     * Creates a new instance of {@link WorkflNotesHistory}.
     *
     * @return a new instance of {@link WorkflNotesHistory}
     */
    @Override
    protected WorkflNotesHistory newEntity() {
        return new WorkflNotesHistory();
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
