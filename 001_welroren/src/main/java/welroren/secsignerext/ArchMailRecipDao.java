package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ArchMailRecip;

/**
 * Request scoped but marked singleton. getConnection returns the injected connection.
 */
@DaoBinding(module = DaoModule.IDSERVER, scope = DaoScope.REQUEST, singleton = true)
public class ArchMailRecipDao extends BaseDao<ArchMailRecip> implements ArchMailRecipRepository
{
    @Injected
    private Connection connection;
    @Override
    protected AbstractDao<ArchMailRecip> getDao()
    {
        return DaoFactory.get( ArchMailRecipDaoImpl.class);
    }
    @Override
    protected ArchMailRecip createEntity()
    {
        return new ArchMailRecip ();
    }
    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
