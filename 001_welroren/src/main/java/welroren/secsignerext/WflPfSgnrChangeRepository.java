package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WflPfSgnrChange;

/**
 * Repository for WflPfSgnrChange rows. It uses the injected request connection and a
 * SignerChangeDao query object.
 */
@Component(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST, singleton = false)
public class WflPfSgnrChangeRepository extends BaseDao<WflPfSgnrChange> implements WflPfSgnrChangeStore {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<WflPfSgnrChange> createQuery() {
        return DaoFactory.get(SignerChangeDao.class);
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
