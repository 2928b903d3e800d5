package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ContactDirGroup;

/**
 * IDSERVER repository, request-scoped, and not run inside a transaction on the injected
 * connection.
 */
@Registered(module = ModuleType.IDSERVER, scopeType = ScopeType.REQUEST, inTransaction = false)
public class ContactDirGroupDBRepository extends BaseDao<ContactDirGroup> implements ContactDirGroupRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ContactDirGroup> getDao() {
        return DaoFactory.getInstance(ContactDirGroupDao.class);
    }

    @Override
    protected ContactDirGroup newEntity() {
        return new ContactDirGroup();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
