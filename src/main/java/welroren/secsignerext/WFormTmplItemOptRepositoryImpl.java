package welroren.secsignerext;

import java.sql.Connection;

import welroren.webforms.bo.WFormTmplItemOpt;

/**
 * Repository implementation for saving and handling {@link WFormTmplItemOpt} entities.
 * <p>
 * This class extends {@link BaseDao} to provide data access functionalities for
 * {@link WFormTmplItemOpt} entities.
 * </p>
 *
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WFormTmplItemOptRepositoryImpl extends BaseDao<WFormTmplItemOpt> implements WFormTmplItemOptRepository {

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
     * Gets the DAO instance for performing database operations on {@link WFormTmplItemOpt} entities.
     *
     * @return an {@link AbstractDao} instance for {@link WFormTmplItemOpt}
     */
    @Override
    protected AbstractDao<WFormTmplItemOpt> getDao() {
        // The DAO is WFormTmplItemOptHandler. The return type requires it to be an AbstractDao of
        // WFormTmplItemOpt.
        return DaoFactory.getDao(WFormTmplItemOptHandler.class);
    }

    /**
     * Creates a new instance of {@link WFormTmplItemOpt}.
     *
     * @return a new instance of {@link WFormTmplItemOpt}
     */
    @Override
    protected WFormTmplItemOpt newEntity() {
        return new WFormTmplItemOpt();
    }
}
