package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.UsrGrpExtGrpMap;

/**
 * Bound per request, not as a singleton. getConnection returns the connection injected into this
 * instance.
 */
@DaoBinding(module = DaoModule.IDSERVER, scope = DaoScope.REQUEST, singleton = false)
public class UsrGrpExtGrpMapDao extends BaseDao<UsrGrpExtGrpMap> implements UsrGrpExtGrpMapRepository
{
    @Injected
    private Connection connection;
    @Override
    protected AbstractDao<UsrGrpExtGrpMap> getDao()
    {
        return DaoFactory.get( GroupMemberService.class);
    }
    @Override
    protected UsrGrpExtGrpMap createEntity()
    {
        return new UsrGrpExtGrpMap ();
    }
    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
