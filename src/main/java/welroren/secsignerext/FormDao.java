/*
 * Request-scoped Form repository in the IDSERVER module. It gives BaseDao the FormSqlDao, empty
 * Form instances and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.Form;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class FormDao extends BaseDao<Form> implements FormRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<Form> getDao() {
        // The DAO is fetched from DaoFactory by the FormSqlDao class.
        return DaoFactory.getDao(FormSqlDao.class);
    }

    @Override
    protected Form newEntity() {
        return new Form();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }


}
