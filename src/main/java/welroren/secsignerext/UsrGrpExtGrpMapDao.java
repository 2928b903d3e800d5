/*
 * Request-scoped data access for UsrGrpExtGrpMap in the IDSERVER module. BaseDao gets the injected
 * connection, empty entities and the DAO that DaoFactory returns for GroupMemberService.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.UsrGrpExtGrpMap;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class UsrGrpExtGrpMapDao extends BaseDao<UsrGrpExtGrpMap> implements UsrGrpExtGrpMapRepository
{
    @Injected
    private Connection connection;
    @Override
    protected AbstractDao<UsrGrpExtGrpMap> getDao()
    {
        return DaoFactory.getDao( GroupMemberService.class);
    }
    @Override
    protected UsrGrpExtGrpMap newEntity()
    {
        return new UsrGrpExtGrpMap ();
    }
    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
