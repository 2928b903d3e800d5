/*
 * Supplies PromptMessage persistence per request. BaseDao delegates to the DAO the factory returns
 * for PromptMessageRequest and queries on the injected connection, while PromptMessageRepository
 * adds the lookup by prompt ids.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.ai.bo.PromptMessage;

/**
 * The PromptMessage rows of LLM prompts, on the connection injected for the request.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class PromptMessageDao extends BaseDao<PromptMessage> implements PromptMessageRepository
{
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<PromptMessage> getDao()
    {
        return DaoFactory.getDao(PromptMessageRequest.class);
    }

    @Override
    protected PromptMessage newEntity()
    {
        return new PromptMessage();
    }

    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
