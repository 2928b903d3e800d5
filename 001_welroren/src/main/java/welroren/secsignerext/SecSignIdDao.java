package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.SecSignID;

/**
 * Repository for SecSignID. BaseDao does its work through SecSignIdLookup on the injected
 * connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SecSignIdDao extends BaseDao<SecSignID> implements SecSignIdRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<SecSignID> getDao() {
        return DaoFactory.getDao(SecSignIdLookup.class);
    }

    @Override
    protected SecSignID newEntity() {
        return new SecSignID();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
