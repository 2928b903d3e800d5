/*
 * Request-scoped FormInstance repository for the IDSERVER module. It gives BaseDao its DAO, new
 * FormInstance instances and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.FormInstance;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class FormInstanceDao extends BaseDao<FormInstance> implements FormInstanceRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<FormInstance> getDao() {
        // The DAO comes from DaoFactory, keyed by the FormInstanceDao2 class.
        return DaoFactory.getDao(FormInstanceDao2.class);
    }

    @Override
    protected FormInstance newEntity() {
        return new FormInstance();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
