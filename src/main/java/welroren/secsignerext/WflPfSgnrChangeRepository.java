/*
 * Request-scoped repository for workflow signer changes. It wires the injected connection and a
 * DAO from DaoFactory into BaseDao.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WflPfSgnrChange;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WflPfSgnrChangeRepository extends BaseDao<WflPfSgnrChange> implements WflPfSgnrChangeStore {

    @Injected
    private Connection connection;

    /**
     * A DAO is requested from the factory on each call.
     */
    @Override
    protected AbstractDao<WflPfSgnrChange> getDao() {
        return DaoFactory.getDao(SignerChangeDao.class);
    }

    @Override
    protected WflPfSgnrChange newEntity() {
        return new WflPfSgnrChange();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
