package welroren.secsignerext;

import java.sql.Connection;

import welroren.webforms.bo.WForm;

/**
 * The DAO contains basic read, write, delete operations for the webform database storage.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WFormDao extends BaseDao<WForm> implements WFormRepository {

    /**
     * The injected per-request connection, which is handed out through getConnection.
     */
    @Injected private Connection connection;

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    protected AbstractDao<WForm> getDao() {
        return DaoFactory.getDao(WFormHandler.class);
    }

    @Override
    protected WForm newEntity() {
        return new WForm();
    }

}
