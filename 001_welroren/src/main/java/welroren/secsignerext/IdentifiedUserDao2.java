package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.IdentifiedUser;

/**
 * Exposes IdentifiedUserDao, taken from DaoFactory, through IdentifiedUserRepository with the
 * injected per-request connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = false)
public class IdentifiedUserDao2 extends BaseDao<IdentifiedUser> implements IdentifiedUserRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<IdentifiedUser> createDao() {
        return DaoFactory.getDao(IdentifiedUserDao.class);
    }

    @Override
    protected IdentifiedUser createEntity() {
        return new IdentifiedUser();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
