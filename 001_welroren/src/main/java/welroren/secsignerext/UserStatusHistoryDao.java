package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UserStatusHistory;

/**
 * Bound per request, not as a singleton. getConnection returns the connection injected into this
 * instance.
 */
@DaoBinding(module = DaoModule.IDSERVER, scope = DaoScope.REQUEST, singleton = false)
public class UserStatusHistoryDao extends BaseDao<UserStatusHistory> implements UserStatusHistoryRepository
{
    @Injected
    private Connection connection;
    @Override
    protected AbstractDao<UserStatusHistory> getDao()
    {
        return DaoFactory.get( UserStatusHistoryDao2.class);
    }
    @Override
    protected UserStatusHistory createEntity()
    {
        return new UserStatusHistory ();
    }
    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
