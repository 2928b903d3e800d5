/*
 * Backs ContactDirShareRepository with BaseDao by supplying the ContactDirShareDao from
 * DaoFactory, new empty share entities and the connection injected for the current request.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ContactDirShare;

/**
 * IDSERVER repository of contact directory shares, request-scoped, on the injected connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ContactDirShareDBRepository extends BaseDao<ContactDirShare> implements ContactDirShareRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ContactDirShare> getDao() {
        return DaoFactory.getDao(ContactDirShareDao.class);
    }

    @Override
    protected ContactDirShare newEntity() {
        return new ContactDirShare();
    }

    @Override
    protected Connection getConnection() {
        // Returns whatever connection injection set for this request; BaseDao obtains its
        // connection through this method.
        return connection;
    }
}
