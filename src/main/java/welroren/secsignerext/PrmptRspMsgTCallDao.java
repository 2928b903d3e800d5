/*
 * Request-scoped DAO for PrmptRspMsgTCall rows; the base class works through getConnection, which
 * returns the connection injected for the request.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.ai.bo.PrmptRspMsgTCall;

/**
 * The PrmptRspMsgTCall rows of LLM prompts, on the connection injected for the request.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class PrmptRspMsgTCallDao extends BaseDao<PrmptRspMsgTCall> implements PrmptRspMsgTCallRepository
{
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<PrmptRspMsgTCall> getDao()
    {
        // Each call builds a new EntityTypeDao.
        return new EntityTypeDao<>(PrmptRspMsgTCall::new);
    }

    @Override
    protected PrmptRspMsgTCall newEntity()
    {
        return new PrmptRspMsgTCall();
    }

    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
