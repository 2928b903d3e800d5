/*
 * Request-scoped ExtLdapAutoGroup repository for the IDSERVER module. It fills BaseDao's three
 * hooks: the SQL DAO, fresh empty entities and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.ExtLdapAutoGroup;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ExtLdapAutoGroupDao extends BaseDao<ExtLdapAutoGroup> implements ExtLdapAutoGroupRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ExtLdapAutoGroup> getDao() {
        // The DAO is fetched from DaoFactory by the ExtLdapAutoGroupSqlDao class on every call.
        return DaoFactory.getDao(ExtLdapAutoGroupSqlDao.class);
    }

    @Override
    protected ExtLdapAutoGroup newEntity() {
        return new ExtLdapAutoGroup();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
