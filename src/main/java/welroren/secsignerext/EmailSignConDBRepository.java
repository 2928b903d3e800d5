/*
 * Gives BaseDao the EmailSignCon DAO from DaoFactory, empty EmailSignCon entities and the
 * connection injected into each instance. It adds no queries of its own, so every operation comes
 * from BaseDao.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.EmailSignCon;

/**
 * IDSERVER repository, request-scoped, and it runs inside a transaction on the injected
 * connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class EmailSignConDBRepository extends BaseDao<EmailSignCon> implements EmailSignConRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<EmailSignCon> getDao() {
        return DaoFactory.getDao(EmailSignConDao.class);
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
