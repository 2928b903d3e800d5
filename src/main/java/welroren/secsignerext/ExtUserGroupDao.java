/*
 * Request-scoped ExtUserGroup repository in the IDSERVER module. It fills BaseDao's hooks for the
 * DAO, empty entities and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.ExtUserGroup;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ExtUserGroupDao extends BaseDao<ExtUserGroup> implements ExtUserGroupRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ExtUserGroup> getDao() {
        // The DAO comes from DaoFactory under the ExtUserGroupProviderDao class.
        return DaoFactory.getDao(ExtUserGroupProviderDao.class);
    }

    @Override
    protected ExtUserGroup newEntity() {
        return new ExtUserGroup();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
