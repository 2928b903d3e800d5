package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.EmailSignConHist;

/**
 * IDSERVER repository, request-scoped, and it runs inside a transaction on the injected
 * connection.
 */
@Registered(module = ModuleType.IDSERVER, scopeType = ScopeType.REQUEST, inTransaction = true)
public class EmailSignConHistDBRepository extends BaseDao<EmailSignConHist> implements EmailSignConHistRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<EmailSignConHist> getDao() {
        return DaoFactory.getInstance(EmailSignConHistDao.class);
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
