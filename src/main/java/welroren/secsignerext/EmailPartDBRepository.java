/*
 * Gives BaseDao the EmailPart DAO from DaoFactory, empty EmailPart entities and the connection
 * injected into each instance. It adds no queries, so all reads and writes are the inherited
 * BaseDao ones.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.EmailPart;

/**
 * IDSERVER repository, request-scoped, and unlike the archive repositories it runs inside a
 * transaction.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class EmailPartDBRepository extends BaseDao<EmailPart> implements EmailPartRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<EmailPart> getDao() {
        return DaoFactory.getDao(EmailPartDao.class);
    }

    @Override
    protected EmailPart newEntity() {
        return new EmailPart();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
