package welroren.secsignerext;

import java.sql.Connection;

import welroren.bo.Contact;

/**
 * IDSERVER repository, request-scoped, and not run inside a transaction. Its DAO comes from
 * ContactService.
 */
@Registered(module = ModuleType.IDSERVER, scopeType = ScopeType.REQUEST, inTransaction = false)
public class ContactDBRepository extends BaseDao<Contact> implements ContactRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<Contact> getDao() {
        return DaoFactory.getInstance(ContactService.class);
    }

    @Override
    protected Contact newEntity() {
        return new Contact();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
