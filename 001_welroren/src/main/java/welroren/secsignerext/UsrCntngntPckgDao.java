package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UsrCntngntPckg;

/**
 * Bound per request, not as a singleton. getConnection returns the connection injected into this
 * instance.
 */
@DaoBinding(module = DaoModule.IDSERVER, scope = DaoScope.REQUEST, singleton = false)
public class UsrCntngntPckgDao extends BaseDao<UsrCntngntPckg> implements UsrCntngntPckgRepository
{
    @Injected
    private Connection connection;
    @Override
    protected AbstractDao<UsrCntngntPckg> getDao()
    {
        return DaoFactory.get( UserContingentPackageDao.class);
    }
    @Override
    protected UsrCntngntPckg createEntity()
    {
        return new UsrCntngntPckg ();
    }
    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
