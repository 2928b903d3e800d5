/*
 * Supplies BaseDao with the ContactDirGroup DAO, new ContactDirGroup entities and the injected
 * connection. The id and directory queries come as default methods of ContactDirGroupRepository.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ContactDirGroup;

/**
 * IDSERVER repository, request-scoped, and not run inside a transaction on the injected
 * connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ContactDirGroupDBRepository extends BaseDao<ContactDirGroup> implements ContactDirGroupRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ContactDirGroup> getDao() {
        // This DAO is the one the inherited findMatching and delete calls run through.
        return DaoFactory.getDao(ContactDirGroupDao.class);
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
