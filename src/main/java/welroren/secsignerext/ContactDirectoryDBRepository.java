/*
 * Backs ContactDirectoryRepository with BaseDao by supplying the ContactDirectoryDao from
 * DaoFactory, new empty directory entities and the connection injected for the current request.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ContactDirectory;

/**
 * IDSERVER repository of contact directories, request-scoped, on the injected connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ContactDirectoryDBRepository extends BaseDao<ContactDirectory> implements ContactDirectoryRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ContactDirectory> getDao() {
        return DaoFactory.getDao(ContactDirectoryDao.class);
    }

    @Override
    protected ContactDirectory newEntity() {
        return new ContactDirectory();
    }

    @Override
    protected Connection getConnection() {
        // Returns whatever connection injection set for this request; BaseDao obtains its
        // connection through this method.
        return connection;
    }
}
