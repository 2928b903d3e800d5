/*
 * Request-scoped repository for workflow documents. It wires the injected connection and a DAO
 * from DaoFactory into BaseDao, and adds a flush that commits pending changes on that connection.
 * Changes made through this repository stay uncommitted until flush runs, unless the connection is
 * in auto-commit mode.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflDocument;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflDocumentRepository3 extends BaseDao<WorkflDocument> implements WorkflDocumentRepository2 {

    @Injected
    private Connection connection;

    /**
     * A DAO is requested from the factory on each call.
     */
    @Override
    protected AbstractDao<WorkflDocument> getDao() {
        return DaoFactory.getDao(DocumentDao.class);
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    protected WorkflDocument newEntity() {
        return new WorkflDocument();
    }

    /** Commits the document changes made so far on the request connection. */
    @Override
    public void flush() {
        // Commits only when auto-commit is off; with auto-commit on, each statement is already
        // committed, so there is nothing to do.
        try {
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            // An SQLException from either getAutoCommit or commit is rethrown unchecked, with its
            // message and the original as cause.
            throw new IllegalStateException("Cannot write the document changes: " + e.getMessage(), e);
        }
    }
}
