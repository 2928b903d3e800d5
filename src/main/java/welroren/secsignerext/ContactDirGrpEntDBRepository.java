/*
 * Supplies BaseDao with the ContactDirGrpEnt DAO, new ContactDirGrpEnt entities and the injected
 * connection. The group-based delete comes as a default method of ContactDirGrpEntRepository.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ContactDirGrpEnt;

/**
 * IDSERVER repository, request-scoped, and not run inside a transaction on the injected
 * connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ContactDirGrpEntDBRepository extends BaseDao<ContactDirGrpEnt> implements ContactDirGrpEntRepository {

    /**
     * Every BaseDao call on this instance uses this connection.
     */
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ContactDirGrpEnt> getDao() {
        return DaoFactory.getDao(ContactDirGrpEntDao.class);
    }

    @Override
    protected ContactDirGrpEnt newEntity() {
        return new ContactDirGrpEnt();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
