package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.FieldOption;

/**
 * Repository for FieldOption. The hooks below give BaseDao its SQL DAO, a blank entity and the
 * connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = false)
public class FieldOptionDao extends BaseDao<FieldOption> implements FieldOptionRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<FieldOption> createDao() {
        return DaoFactory.getDao(FieldOptionSqlDao.class);
    }

    @Override
    protected FieldOption createEntity() {
        return new FieldOption();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
