/*
 * Gives BaseDao what it needs for Component rows in the IDSERVER module: the ComponentTable DAO
 * from DaoFactory, empty Component entities and the injected connection. All queries come from
 * BaseDao.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.Component;

/**
 * IDSERVER repository, request-scoped, and not run inside a transaction. It adds no queries.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ComponentDBRepository extends BaseDao<Component> implements ComponentRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<Component> getDao() {
        return DaoFactory.getDao(ComponentTable.class);
    }

    @Override
    protected Component newEntity() {
        return new Component();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
