/*
 * Repository for SmsHistory built on BaseDao. It supplies the DAO, fresh SmsHistory entities and
 * the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.SmsHistory;

/**
 * Request scope combined with singleton = true, like SigHistSettingsDao.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = true)
public class SmsHistoryDao extends BaseDao<SmsHistory> implements SmsHistoryRepository2 {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<SmsHistory> getDao() {
        // DaoFactory provides the DAO, keyed by the SmsHistoryRepository class.
        return DaoFactory.getDao(SmsHistoryRepository.class);
    }

    @Override
    protected SmsHistory newEntity() {
        return new SmsHistory();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
