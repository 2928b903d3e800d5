package welroren.secsignerext;

import java.sql.Connection;

import welroren.ai.bo.PromptResponse;

/**
 * Bound per request, not as a singleton. getConnection returns the connection injected into this
 * instance.
 */
@DaoBinding(module = DaoModule.IDSERVER, scope = DaoScope.REQUEST, singleton = false)
public class PromptResponseDao extends BaseDao<PromptResponse> implements PromptResponseRepository
{
    @Injected
    private Connection connection;
    @Override
    protected AbstractDao<PromptResponse> getDao()
    {
        return DaoFactory.get( PromptResponseTask.class);
    }
    @Override
    protected PromptResponse createEntity()
    {
        return new PromptResponse ();
    }
    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
