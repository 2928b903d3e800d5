/*
 * Request-scoped repository for workflow template settings. It wires the injected connection and a
 * DAO from DaoFactory into BaseDao.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WflTmplSetting;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WflTmplSettingRepository extends BaseDao<WflTmplSetting> implements WflTmplSettingStore {
    @Injected
    private Connection connection;

    /**
     * A DAO is requested from the factory on each call.
     */
    @Override
    protected AbstractDao<WflTmplSetting> getDao() {
        return DaoFactory.getDao(TmplSettingDao.class);
    }

    @Override
    protected WflTmplSetting newEntity() {
        return new WflTmplSetting();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
