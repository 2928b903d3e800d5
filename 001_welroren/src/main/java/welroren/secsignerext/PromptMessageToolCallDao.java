package welroren.secsignerext;

import java.sql.Connection;

import welroren.ai.bo.PrmptMsgToolCall;

/**
 * Request scoped but marked singleton. getConnection returns the injected connection.
 */
@DaoBinding(module = DaoModule.IDSERVER, scope = DaoScope.REQUEST, singleton = true)
public class PromptMessageToolCallDao extends BaseDao<PrmptMsgToolCall> implements PromptMessageToolCallRepository
{
    @Injected
    private Connection connection;
    @Override
    protected AbstractDao<PrmptMsgToolCall> getDao()
    {
        return DaoFactory.get( PrmptMsgToolCallHandler.class);
    }
    @Override
    protected PrmptMsgToolCall createEntity()
    {
        return new PrmptMsgToolCall ();
    }
    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
