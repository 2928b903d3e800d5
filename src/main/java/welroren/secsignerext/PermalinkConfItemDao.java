/*
 * Supplies BaseDao with what it needs to handle PermalinkConfItem rows: the injected connection,
 * the DAO that DaoFactory returns for PermalinkConfItemQueries, and a new empty entity from
 * newEntity.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.PermalinkConfItem;

/**
 * Request-scoped and non-transactional. It ties PermalinkConfItem to the BaseDao operations
 * through PermalinkConfItemQueries.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class PermalinkConfItemDao extends BaseDao<PermalinkConfItem> implements PermalinkConfItemRepository {

    /**
     * The field has no initial value, so getConnection returns null until injection has set it.
     */
    @Injected private Connection connection;

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    protected AbstractDao<PermalinkConfItem> getDao() {
        return DaoFactory.getDao(PermalinkConfItemQueries.class);
    }

    @Override
    protected PermalinkConfItem newEntity() {
        return new PermalinkConfItem();
    }
}
