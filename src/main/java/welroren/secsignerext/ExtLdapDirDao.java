/*
 * Request-scoped ExtLdapDir repository in the IDSERVER module. It gives BaseDao its SQL DAO, empty
 * ExtLdapDir instances and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.ExtLdapDir;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ExtLdapDirDao extends BaseDao<ExtLdapDir> implements ExtLdapDirRepository {

    /**
     * Set by injection; getConnection hands it back as is, so it is null until injection runs.
     */
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ExtLdapDir> getDao() {
        return DaoFactory.getDao(ExtLdapDirSqlDao.class);
    }

    @Override
    protected ExtLdapDir newEntity() {
        return new ExtLdapDir();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
