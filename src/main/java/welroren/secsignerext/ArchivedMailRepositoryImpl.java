/*
 * Binds the archived mail repository to BaseDao by supplying the ArchivedMailDao from DaoFactory,
 * new ArchivedMail instances and the injected connection; every query helper comes from the
 * interface defaults.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ArchivedMail;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = true)
public class ArchivedMailRepositoryImpl extends BaseDao<ArchivedMail> implements ArchivedMailRepository {
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ArchivedMail> getDao() {
        return DaoFactory.getDao(ArchivedMailDao.class);
    }

    @Override
    protected ArchivedMail newEntity() {
        return new ArchivedMail();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }
}
