/*
 * Request-scoped ExternalUser repository for the IDSERVER module. It gives BaseDao its DAO, fresh
 * ExternalUser instances and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.ExternalUser;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ExternalUserDao extends BaseDao<ExternalUser> implements ExternalUserRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ExternalUser> getDao() {
        // The ExternalUser DAO is obtained from DaoFactory by the ExternalUserCounter class.
        return DaoFactory.getDao(ExternalUserCounter.class);
    }

    @Override
    protected ExternalUser newEntity() {
        return new ExternalUser();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
