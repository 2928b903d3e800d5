/*
 * Request-scoped repository for form translations. It gets the request's connection injected,
 * takes its DAO from DaoFactory, and inherits its query helpers from WFormTranslationQueries.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.webforms.bo.WFormTranslation;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST, singleton = true)
public class WFormTranslationRepository extends BaseDao<WFormTranslation> implements WFormTranslationQueries {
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
    protected AbstractDao<WFormTranslation> getDao() {
        return DaoFactory.getDao(TranslationDao.class);
    }

    @Override
    protected WFormTranslation newEntity() {
        return new WFormTranslation();
    }

}
