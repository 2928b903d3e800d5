package welroren.secsignerext;

import java.sql.Connection;

import welroren.webforms.bo.WForm;

/**
 * The DAO contains basic read, write, delete operations for the webform database storage.
 */
@ModuleScope(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST, transactional = true)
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
        return DaoFactory.get(WFormHandler.class);
    }

    @Override
    protected WForm newEntity() {
        return new WForm();
    }

}
