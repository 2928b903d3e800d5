/*
 * Request-scoped BaseDao for SecTranslation that supplies the three hooks it overrides: the
 * AbstractDao taken from DaoFactory, a fresh SecTranslation from newEntity, and the injected JDBC
 * connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.bo.SecTranslation;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SecTranslationDaoImpl extends BaseDao<SecTranslation> implements SecTranslationDao {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<SecTranslation> getDao() {
        return DaoFactory.getDao(OrgThemeTextRemover.class);
    }

    @Override
    protected SecTranslation newEntity() {
        return new SecTranslation();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
