/*
 * Repository for SigHistSettings on BaseDao. It supplies the DAO, empty entities and the injected
 * connection, and it gains the per-organisation defaults of SigHistSettingsRepository2.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.SigHistSettings;

/**
 * Marked singleton = true as well as request scope, unlike most repositories here.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = true)
public class SigHistSettingsDao extends BaseDao<SigHistSettings> implements SigHistSettingsRepository2 {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<SigHistSettings> getDao() {
        // DaoFactory supplies the DAO, keyed by the SigHistSettingsRepository class.
        return DaoFactory.getDao(SigHistSettingsRepository.class);
    }

    @Override
    protected SigHistSettings newEntity() {
        return new SigHistSettings();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
