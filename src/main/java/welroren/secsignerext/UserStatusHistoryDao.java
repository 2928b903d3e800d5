/*
 * Request-scoped data access for UserStatusHistory in the IDSERVER module. BaseDao gets the
 * injected connection, empty UserStatusHistory entities and the DAO that DaoFactory returns for
 * UserStatusHistoryDao2.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UserStatusHistory;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class UserStatusHistoryDao extends BaseDao<UserStatusHistory> implements UserStatusHistoryRepository
{
    @Injected
    private Connection connection;
    @Override
    protected AbstractDao<UserStatusHistory> getDao()
    {
        return DaoFactory.getDao( UserStatusHistoryDao2.class);
    }
    @Override
    protected UserStatusHistory newEntity()
    {
        return new UserStatusHistory ();
    }
    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
