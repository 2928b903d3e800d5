/*
 * Connects ArchMailKeyword entities to BaseDao through three overrides: the delegate DAO from
 * DaoFactory, a new empty entity, and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ArchMailKeyword;

/**
 * Request scoped but marked singleton. getConnection hands out the injected connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = true)
public class ArchMailKeywordDao extends BaseDao<ArchMailKeyword> implements ArchMailKeywordRepository
{
    @Injected
    private Connection connection;
    @Override
    protected AbstractDao<ArchMailKeyword> getDao()
    {
        // Asks DaoFactory on each call; no field of this class holds the delegate.
        return DaoFactory.getDao( ArchMailKeywordDaoImpl.class);
    }
    @Override
    protected ArchMailKeyword newEntity()
    {
        return new ArchMailKeyword ();
    }
    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
