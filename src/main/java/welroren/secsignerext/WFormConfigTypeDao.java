/*
 * Connects WFormConfigType to BaseDao by handing it the injected connection, the DAO that
 * DaoFactory gives for WFormConfigTypeHandler, and a blank WFormConfigType from newEntity.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.webforms.bo.WFormConfigType;

/**
 * Request-scoped and transactional, unlike PermalinkConfItemDao. The rows are handled through
 * WFormConfigTypeHandler.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WFormConfigTypeDao extends BaseDao<WFormConfigType> implements WFormConfigTypeRepository {

    @Injected private Connection connection;

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    protected AbstractDao<WFormConfigType> getDao() {
        // The DAO is looked up from DaoFactory on each call instead of being kept in a field.
        return DaoFactory.getDao(WFormConfigTypeHandler.class);
    }

    @Override
    protected WFormConfigType newEntity() {
        return new WFormConfigType();
    }
}
