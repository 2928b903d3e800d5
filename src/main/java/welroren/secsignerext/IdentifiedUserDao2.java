/*
 * Fills in the three BaseDao hooks for IdentifiedUser: which DAO class to fetch from DaoFactory,
 * how to build a blank entity, and which connection to hand back.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.IdentifiedUser;

/**
 * Exposes IdentifiedUserDao, taken from DaoFactory, through IdentifiedUserRepository with the
 * injected per-request connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class IdentifiedUserDao2 extends BaseDao<IdentifiedUser> implements IdentifiedUserRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<IdentifiedUser> getDao() {
        return DaoFactory.getDao(IdentifiedUserDao.class);
    }

    @Override
    protected IdentifiedUser newEntity() {
        // Builds a new blank entity on each call.
        return new IdentifiedUser();
    }

    @Override
    protected Connection getConnection() {
        // Returns the injected field as is, so it stays null until injection has filled it.
        return connection;
    }

}
