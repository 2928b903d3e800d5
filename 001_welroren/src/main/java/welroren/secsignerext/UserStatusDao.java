package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UserStatus;

/**
 * Bound per request, not as a singleton. getConnection returns the injected connection.
 */
@DaoBinding(module = DaoModule.IDSERVER, scope = DaoScope.REQUEST, singleton = false)
public class UserStatusDao extends BaseDao<UserStatus> implements UserStatusRepository
{
    @Injected
    private Connection connection;
    @Override
    protected AbstractDao<UserStatus> getDao()
    {
        return DaoFactory.get( UserStatusDao2.class);
    }
    @Override
    protected UserStatus createEntity()
    {
        return new UserStatus ();
    }
    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
