/*
 * Request-scoped BaseDao for UserConfig that UserConfigDao's loading and deleting defaults build
 * on. It supplies the AbstractDao from ContactDirectoryChecker.createBo, new UserConfig objects
 * and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UserConfig;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class UserConfigDaoImpl extends BaseDao<UserConfig> implements UserConfigDao{

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<UserConfig> getDao() {
        return ContactDirectoryChecker.createBo();
    }

    @Override
    protected UserConfig newEntity() {
        return new UserConfig();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
