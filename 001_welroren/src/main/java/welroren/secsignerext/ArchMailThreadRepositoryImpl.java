package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ArchMailThread;

/**
 * Request-scoped repository for ArchMailThread; BaseDao runs its queries on the connection
 * injected for the current request.
 */
@ModuleScope(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = true)
public class ArchMailThreadRepositoryImpl extends BaseDao<ArchMailThread> implements ArchMailThreadRepository {
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ArchMailThread> getEntityQuery() {
        return DaoFactory.create(ArchMailThreadDao.class);
    }

    @Override
    protected ArchMailThread createEntity() {
        return new ArchMailThread();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }
}
