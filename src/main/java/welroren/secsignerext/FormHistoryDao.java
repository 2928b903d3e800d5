/*
 * Request-scoped FormHistory repository in the IDSERVER module. It fills BaseDao's hooks for the
 * DAO, empty FormHistory entities and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.FormHistory;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class FormHistoryDao extends BaseDao<FormHistory> implements FormHistoryRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<FormHistory> getDao() {
        // DaoFactory supplies the DAO under the FormHistoryDao2 class.
        return DaoFactory.getDao(FormHistoryDao2.class);
    }

    @Override
    protected FormHistory newEntity() {
        return new FormHistory();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
