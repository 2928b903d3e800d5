package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ArchMailKeyword;

/**
 * Request scoped but marked singleton. getConnection hands out the injected connection.
 */
@DaoBinding(module = DaoModule.IDSERVER, scope = DaoScope.REQUEST, singleton = true)
public class ArchMailKeywordDao extends BaseDao<ArchMailKeyword> implements ArchMailKeywordRepository
{
    @Injected
    private Connection connection;
    @Override
    protected AbstractDao<ArchMailKeyword> getDao()
    {
        return DaoFactory.get( ArchMailKeywordDaoImpl.class);
    }
    @Override
    protected ArchMailKeyword createEntity()
    {
        return new ArchMailKeyword ();
    }
    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
