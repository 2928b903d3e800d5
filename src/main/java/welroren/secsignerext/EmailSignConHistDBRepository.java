/*
 * Gives BaseDao the EmailSignConHist DAO from DaoFactory, empty EmailSignConHist entities and the
 * connection injected into each instance. It adds no queries of its own, so every read and write
 * comes from BaseDao.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.EmailSignConHist;

/**
 * IDSERVER repository, request-scoped, and it runs inside a transaction on the injected
 * connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class EmailSignConHistDBRepository extends BaseDao<EmailSignConHist> implements EmailSignConHistRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<EmailSignConHist> getDao() {
        return DaoFactory.getDao(EmailSignConHistDao.class);
    }

    @Override
    protected EmailSignConHist newEntity() {
        return new EmailSignConHist();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
