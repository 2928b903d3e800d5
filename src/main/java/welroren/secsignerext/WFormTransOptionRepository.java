/*
 * Request-scoped repository for translation options. It gets the request's connection injected,
 * takes its DAO from DaoFactory, and inherits its query helpers from WFormTransOptionQueries.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.webforms.bo.WFormTransOption;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST, singleton = true)
public class WFormTransOptionRepository extends BaseDao<WFormTransOption> implements WFormTransOptionQueries {
    @Injected
    private Connection connection;

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * A DAO is requested from the factory on each call.
     */
    @Override
    protected AbstractDao<WFormTransOption> getDao() {
        return DaoFactory.getDao(TransOptionDao.class);
    }

    @Override
    protected WFormTransOption newEntity() {
        return new WFormTransOption();
    }
}
