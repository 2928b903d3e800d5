/*
 * Request-scoped ExtLdapUseCase repository for the IDSERVER module, built on BaseDao by supplying
 * the SQL DAO, new entities and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.ExtLdapUseCase;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ExtLdapUseCaseDao extends BaseDao<ExtLdapUseCase> implements ExtLdapUseCaseRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ExtLdapUseCase> getDao() {
        // DaoFactory supplies the DAO, keyed by the ExtLdapUseCaseSqlDao class.
        return DaoFactory.getDao(ExtLdapUseCaseSqlDao.class);
    }

    @Override
    protected ExtLdapUseCase newEntity() {
        return new ExtLdapUseCase();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
