/*
 * Request-scoped LlmProvider DAO: BaseDao takes its entity template and the request's injected
 * connection from these overrides.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.ai.bo.LlmProvider;

/**
 * The LlmProvider rows, on the connection injected for the request.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class LlmProviderDao extends BaseDao<LlmProvider> implements LlmProviderRepository
{
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<LlmProvider> getDao()
    {
        // Builds a new EntityTypeDao on each call, where LlmToolRepository keeps one in a static
        // field.
        return new EntityTypeDao<>(LlmProvider::new);
    }

    @Override
    protected LlmProvider newEntity()
    {
        return new LlmProvider();
    }

    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
