/*
 * Request-scoped data access for UsrCntngntPckg in the IDSERVER module. BaseDao gets the injected
 * connection, empty entities and the DAO that DaoFactory returns for UserContingentPackageDao.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UsrCntngntPckg;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class UsrCntngntPckgDao extends BaseDao<UsrCntngntPckg> implements UsrCntngntPckgRepository
{
    @Injected
    private Connection connection;
    @Override
    protected AbstractDao<UsrCntngntPckg> getDao()
    {
        return DaoFactory.getDao( UserContingentPackageDao.class);
    }
    @Override
    protected UsrCntngntPckg newEntity()
    {
        return new UsrCntngntPckg ();
    }
    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
