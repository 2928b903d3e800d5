package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.EmailSignCon;

/**
 * IDSERVER repository, request-scoped, and it runs inside a transaction on the injected
 * connection.
 */
@Registered(module = ModuleType.IDSERVER, scopeType = ScopeType.REQUEST, inTransaction = true)
public class EmailSignConDBRepository extends BaseDao<EmailSignCon> implements EmailSignConRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<EmailSignCon> getDao() {
        return DaoFactory.getInstance(EmailSignConDao.class);
    }

    @Override
    protected EmailSignCon newEntity() {
        return new EmailSignCon();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
