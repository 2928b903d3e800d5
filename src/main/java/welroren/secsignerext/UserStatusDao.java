/*
 * Connects UserStatus entities to BaseDao through three overrides: the delegate DAO from
 * DaoFactory, a new empty entity, and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UserStatus;

/**
 * Bound per request, not as a singleton. getConnection returns the injected connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class UserStatusDao extends BaseDao<UserStatus> implements UserStatusRepository
{
    @Injected
    private Connection connection;
    @Override
    protected AbstractDao<UserStatus> getDao()
    {
        return DaoFactory.getDao( UserStatusDao2.class);
    }
    @Override
    protected UserStatus newEntity()
    {
        return new UserStatus ();
    }
    @Override
    protected Connection getConnection()
    {
        // Returns the field as is, so a call before injection yields null.
        return connection;
    }
}
