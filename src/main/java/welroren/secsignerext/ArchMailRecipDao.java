/*
 * Connects ArchMailRecip entities to BaseDao through three overrides: the delegate DAO from
 * DaoFactory, a new empty entity, and the injected connection. The repository interface adds
 * defaults for the org-wide delete and for clearing userIdId.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ArchMailRecip;

/**
 * Request scoped but marked singleton. getConnection returns the injected connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = true)
public class ArchMailRecipDao extends BaseDao<ArchMailRecip> implements ArchMailRecipRepository
{
    @Injected
    private Connection connection;
    @Override
    protected AbstractDao<ArchMailRecip> getDao()
    {
        return DaoFactory.getDao( ArchMailRecipDaoImpl.class);
    }
    @Override
    protected ArchMailRecip newEntity()
    {
        // Each call returns a new instance.
        return new ArchMailRecip ();
    }
    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
