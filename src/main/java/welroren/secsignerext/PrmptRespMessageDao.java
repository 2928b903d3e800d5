/*
 * Request-scoped DAO for PrmptRespMessage rows; the base class works through getConnection, which
 * returns the connection injected for the request.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.ai.bo.PrmptRespMessage;

/**
 * The PrmptRespMessage rows of LLM prompts, on the connection injected for the request.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class PrmptRespMessageDao extends BaseDao<PrmptRespMessage> implements PrmptRespMessageRepository
{
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<PrmptRespMessage> getDao()
    {
        // Each call builds a new EntityTypeDao.
        return new EntityTypeDao<>(PrmptRespMessage::new);
    }

    @Override
    protected PrmptRespMessage newEntity()
    {
        return new PrmptRespMessage();
    }

    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
