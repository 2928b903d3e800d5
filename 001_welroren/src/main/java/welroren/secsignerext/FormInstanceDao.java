package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.FormInstance;

/**
 * Repository for FormInstance. The hooks below give BaseDao the FormInstanceDao2 DAO, a blank
 * entity and the connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = false)
public class FormInstanceDao extends BaseDao<FormInstance> implements FormInstanceRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<FormInstance> createDao() {
        return DaoFactory.getDao(FormInstanceDao2.class);
    }

    @Override
    protected FormInstance createEntity() {
        return new FormInstance();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
