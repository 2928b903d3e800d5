/*
 * Supplies BaseDao with what WrflPfStepChange storage needs in a signature-portal request: the
 * StepChangeDao from DaoFactory, new empty entities, and the connection injected into this
 * request-scoped instance.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WrflPfStepChange;

/**
 * Repository for WrflPfStepChange rows on the injected request connection, through StepChangeDao.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class StepChangeRepository extends BaseDao<WrflPfStepChange> implements StepChangeStore {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<WrflPfStepChange> getDao() {
        // The DAO is fetched from DaoFactory on each call rather than kept in a field.
        return DaoFactory.getDao(StepChangeDao.class);
    }

    @Override
    protected WrflPfStepChange newEntity() {
        return new WrflPfStepChange();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
