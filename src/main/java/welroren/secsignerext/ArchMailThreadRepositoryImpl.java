/*
 * Supplies the mail thread repository by handing BaseDao the ArchMailThreadDao from DaoFactory, a
 * fresh ArchMailThread whenever one is needed, and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ArchMailThread;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = true)
public class ArchMailThreadRepositoryImpl extends BaseDao<ArchMailThread> implements ArchMailThreadRepository {
    /**
     * Set by injection, and getConnection returns it unchanged, so BaseDao runs on whichever
     * connection was injected.
     */
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ArchMailThread> getDao() {
        return DaoFactory.getDao(ArchMailThreadDao.class);
    }

    @Override
    protected ArchMailThread newEntity() {
        return new ArchMailThread();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }
}
