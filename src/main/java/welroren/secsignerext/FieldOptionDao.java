/*
 * Request-scoped FieldOption repository for the IDSERVER module. It fills BaseDao's hooks with the
 * SQL DAO, new FieldOption entities and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.FieldOption;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class FieldOptionDao extends BaseDao<FieldOption> implements FieldOptionRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<FieldOption> getDao() {
        // DaoFactory provides the DAO, keyed by the FieldOptionSqlDao class.
        return DaoFactory.getDao(FieldOptionSqlDao.class);
    }

    @Override
    protected FieldOption newEntity() {
        return new FieldOption();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
