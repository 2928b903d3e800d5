package welroren.secsignerext;

import java.sql.Connection;

import welroren.bo.SecTranslation;

/**
 * SecTranslation rows. Adds nothing to BaseDao beyond the query factory, the entity constructor
 * and the injected connection.
 */
@DaoBinding( module = ModuleType.IDSERVER, scope= ScopeType.REQUEST, eager = false)
public class SecTranslationDaoImpl extends BaseDao<SecTranslation> implements SecTranslationDao {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<SecTranslation> queryFactory() {
        // Queries for SecTranslation go through the factory created for OrgThemeTextRemover.
        return DaoFactory.create(OrgThemeTextRemover.class);
    }

    @Override
    protected SecTranslation newEntity() {
        return new SecTranslation();
    }

    @Override
    protected Connection connection() {
        return connection;
    }

}
