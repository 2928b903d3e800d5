/*
 * Request-scoped FormSectionComp repository in the IDSERVER module, built on BaseDao. It supplies
 * the FormSectionCompSqlDao, empty entities and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.FormSectionComp;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class FormSectionCompDao extends BaseDao<FormSectionComp> implements FormSectionCompRepository {

    /**
     * Filled by injection and handed back unchanged by getConnection.
     */
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<FormSectionComp> getDao() {
        return DaoFactory.getDao(FormSectionCompSqlDao.class);
    }

    @Override
    protected FormSectionComp newEntity() {
        return new FormSectionComp();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
