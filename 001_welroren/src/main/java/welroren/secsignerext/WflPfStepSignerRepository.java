package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WflPfStepSigner;

/**
 * Repository for WflPfStepSigner rows. It uses the injected request connection and a StepSignerDao
 * query object.
 */
@Component(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST, singleton = false)
public class WflPfStepSignerRepository extends BaseDao<WflPfStepSigner> implements WflPfStepSignerQueries {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<WflPfStepSigner> createQuery() {
        return DaoFactory.get(StepSignerDao.class);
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
