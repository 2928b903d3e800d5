/*
 * Connects ArchMailAttment entities to BaseDao through three overrides: the delegate DAO from
 * DaoFactory, a new empty entity, and the injected connection. The org-wide delete comes as a
 * default method of the implemented repository.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ArchMailAttment;

/**
 * Request scoped but marked singleton. getConnection returns the injected connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = true)
public class ArchMailAttmentDao extends BaseDao<ArchMailAttment> implements ArchMailAttmentRepository
{
    /**
     * Filled by injection; no constructor sets it.
     */
    @Injected
    private Connection connection;
    @Override
    protected AbstractDao<ArchMailAttment> getDao()
    {
        return DaoFactory.getDao( ArchMailAttmentDaoImpl.class);
    }
    @Override
    protected ArchMailAttment newEntity()
    {
        return new ArchMailAttment ();
    }
    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
