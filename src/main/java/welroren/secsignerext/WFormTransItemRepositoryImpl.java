package welroren.secsignerext;

import java.sql.Connection;

import welroren.webforms.bo.WFormTransItem;

/**
 * Repository implementation for handling {@link WFormTransItem} entities.
 * <p>
 * This class extends {@link BaseDao} to provide data access functionalities for
 * {@link WFormTransItem} entities.
 * </p>
 *
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WFormTransItemRepositoryImpl extends BaseDao<WFormTransItem> implements WFormTransItemRepository {

    /**
     * The injected request-scoped connection is handed to the base class through getConnection.
     * Nothing in this class opens or closes it.
     */
    @Injected
    private Connection connection;

    /**
     * Provides the database connection.
     *
     * @return the database connection
     */
    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * Gets the DAO instance for performing database operations on {@link WFormTransItem} entities.
     *
     * @return an {@link AbstractDao} instance for {@link WFormTransItem}
     */
    @Override
    protected AbstractDao<WFormTransItem> getDao() {
        // The DAO is WebformTransItemLoader. The return type requires it to be an AbstractDao of
        // WFormTransItem.
        return DaoFactory.getDao(WebformTransItemLoader.class);
    }

    /**
     * Creates a new instance of {@link WFormTransItem}.
     *
     * @return a new instance of {@link WFormTransItem}
     */
    @Override
    protected WFormTransItem newEntity() {
        return new WFormTransItem();
    }
}
