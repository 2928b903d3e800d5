package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.ExternalUser;

/**
 * Repository for ExternalUser. The hooks below give BaseDao the ExternalUserCounter DAO, a blank
 * entity and the connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = false)
public class ExternalUserDao extends BaseDao<ExternalUser> implements ExternalUserRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ExternalUser> createDao() {
        return DaoFactory.getDao(ExternalUserCounter.class);
    }

    @Override
    protected ExternalUser createEntity() {
        return new ExternalUser();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
