/*
 * Request-scoped repository for workflow action options. It wires the injected connection and a
 * DAO from DaoFactory into BaseDao.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WflActionOption;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WflActionOptionRepository extends BaseDao<WflActionOption> implements WflActionOptionStore {
    @Injected
    private Connection connection;

    /**
     * A DAO is requested from the factory on each call.
     */
    @Override
    protected AbstractDao<WflActionOption> getDao() {
        return DaoFactory.getDao(ActionTypeDao.class);
    }

    @Override
    protected WflActionOption newEntity() {
        return new WflActionOption();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
