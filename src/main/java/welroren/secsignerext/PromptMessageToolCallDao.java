/*
 * Connects PrmptMsgToolCall entities to BaseDao through three overrides: the delegate DAO from
 * DaoFactory, a new empty entity, and the injected connection. The repository interface adds a
 * lookup by at most 1000 promptIds, ordered by toolCallIndex.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.ai.bo.PrmptMsgToolCall;

/**
 * Request scoped but marked singleton. getConnection returns the injected connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = true)
public class PromptMessageToolCallDao extends BaseDao<PrmptMsgToolCall> implements PromptMessageToolCallRepository
{
    @Injected
    private Connection connection;
    @Override
    protected AbstractDao<PrmptMsgToolCall> getDao()
    {
        return DaoFactory.getDao( PrmptMsgToolCallHandler.class);
    }
    @Override
    protected PrmptMsgToolCall newEntity()
    {
        return new PrmptMsgToolCall ();
    }
    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
