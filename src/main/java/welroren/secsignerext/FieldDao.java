/*
 * Request-scoped Field repository in the IDSERVER module, built on BaseDao. It supplies the
 * FieldSqlDao, empty Field instances and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.Field;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class FieldDao extends BaseDao<Field> implements FieldRepository {

    /**
     * Filled by injection and returned unchanged by getConnection.
     */
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<Field> getDao() {
        return DaoFactory.getDao(FieldSqlDao.class);
    }

    @Override
    protected Field newEntity() {
        return new Field();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
