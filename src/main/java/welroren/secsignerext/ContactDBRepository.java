/*
 * Database-backed repository for Contact in the IDSERVER module, with request scope and no queries
 * of its own. It gives the base class the ContactService DAO, new Contact instances and the
 * injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.bo.Contact;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ContactDBRepository extends BaseDao<Contact> implements ContactRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<Contact> getDao() {
        return DaoFactory.getDao(ContactService.class);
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
