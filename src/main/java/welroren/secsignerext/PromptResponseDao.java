/*
 * Request-scoped data access for PromptResponse in the IDSERVER module. Three overrides give
 * BaseDao the injected connection, fresh empty entities and the DAO that DaoFactory returns for
 * PromptResponseTask.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.ai.bo.PromptResponse;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class PromptResponseDao extends BaseDao<PromptResponse> implements PromptResponseRepository
{
    @Injected
    private Connection connection;
    @Override
    protected AbstractDao<PromptResponse> getDao()
    {
        return DaoFactory.getDao( PromptResponseTask.class);
    }
    @Override
    protected PromptResponse newEntity()
    {
        return new PromptResponse ();
    }
    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
