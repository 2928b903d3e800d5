package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ArchMailAttment;

/**
 * Request scoped but marked singleton. getConnection returns the injected connection.
 */
@DaoBinding(module = DaoModule.IDSERVER, scope = DaoScope.REQUEST, singleton = true)
public class ArchMailAttmentDao extends BaseDao<ArchMailAttment> implements ArchMailAttmentRepository
{
    @Injected
    private Connection connection;
    @Override
    protected AbstractDao<ArchMailAttment> getDao()
    {
        return DaoFactory.get( ArchMailAttmentDaoImpl.class);
    }
    @Override
    protected ArchMailAttment createEntity()
    {
        return new ArchMailAttment ();
    }
    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
