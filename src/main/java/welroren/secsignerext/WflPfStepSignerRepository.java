/*
 * Request-scoped repository for portfolio step signers. It wires the injected connection and a DAO
 * from DaoFactory into BaseDao, and inherits its queries from WflPfStepSignerQueries.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WflPfStepSigner;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WflPfStepSignerRepository extends BaseDao<WflPfStepSigner> implements WflPfStepSignerQueries {

    @Injected
    private Connection connection;

    /**
     * A DAO is requested from the factory on each call.
     */
    @Override
    protected AbstractDao<WflPfStepSigner> getDao() {
        return DaoFactory.getDao(StepSignerDao.class);
    }

    @Override
    protected WflPfStepSigner newEntity() {
        return new WflPfStepSigner();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
