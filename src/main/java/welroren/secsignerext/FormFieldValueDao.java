/*
 * Request-scoped FormFieldValue repository for the IDSERVER module, built on BaseDao. It supplies
 * the SQL DAO, fresh entities and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.FormFieldValue;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class FormFieldValueDao extends BaseDao<FormFieldValue> implements FormFieldValueRepository {

    /**
     * Set by injection; getConnection returns it as is, so it stays null before injection.
     */
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<FormFieldValue> getDao() {
        return DaoFactory.getDao(FormFieldValueSqlDao.class);
    }

    @Override
    protected FormFieldValue newEntity() {
        return new FormFieldValue();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
