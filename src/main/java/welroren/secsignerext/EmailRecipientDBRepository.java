/*
 * Gives BaseDao the EmailRecipient DAO from DaoFactory, empty EmailRecipient entities and the
 * connection injected into each instance. It adds no queries of its own, so every operation comes
 * from BaseDao.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.EmailRecipient;

/**
 * IDSERVER repository, request-scoped, and it runs inside a transaction on the injected
 * connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class EmailRecipientDBRepository extends BaseDao<EmailRecipient> implements EmailRecipientRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<EmailRecipient> getDao() {
        return DaoFactory.getDao(EmailRecipientDao.class);
    }

    @Override
    protected EmailRecipient newEntity() {
        return new EmailRecipient();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
