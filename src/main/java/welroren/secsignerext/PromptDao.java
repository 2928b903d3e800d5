/*
 * Serves stored Prompt rows to PromptRepository callers: BaseDao delegates to the DAO from getDao
 * and runs on the connection injected for the request.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.ai.bo.Prompt;

/**
 * The stored LLM prompts, on the connection injected for the request.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class PromptDao extends BaseDao<Prompt> implements PromptRepository
{
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<Prompt> getDao()
    {
        // A new EntityTypeDao is built on each call and creates Prompt entities through the
        // constructor reference.
        return new EntityTypeDao<>(Prompt::new);
    }

    @Override
    protected Prompt newEntity()
    {
        return new Prompt();
    }

    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
