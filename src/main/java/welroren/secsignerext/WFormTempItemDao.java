/*
 * Gives BaseDao what it needs for WFormTempItem rows: the injected connection, the DAO from
 * DaoFactory for WFormTempItemHandler, and a fresh item from newEntity.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.webforms.bo.WFormTempItem;

/**
 * Request-scoped and transactional. Template items are handled through WFormTempItemHandler.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WFormTempItemDao extends BaseDao<WFormTempItem> implements WFormTempItemRepository {

    /**
     * No default is set, so getConnection returns null until injection has happened.
     */
    @Injected private Connection connection;

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    protected AbstractDao<WFormTempItem> getDao() {
        return DaoFactory.getDao(WFormTempItemHandler.class);
    }

    @Override
    protected WFormTempItem newEntity() {
        return new WFormTempItem();
    }
}
