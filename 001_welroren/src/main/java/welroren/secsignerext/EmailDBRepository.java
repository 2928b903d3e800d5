package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.Email;

/**
 * IDSERVER repository of the e-mails the SMTP signing gateway queues for the mail signature
 * service (table Email), request-scoped, on the request's connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class EmailDBRepository extends BaseDao<Email> implements EmailRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<Email> getDao() {
        return DaoFactory.getDao(SignatureService.class);
    }

    @Override
    protected Email newEntity() {
        return new Email();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
