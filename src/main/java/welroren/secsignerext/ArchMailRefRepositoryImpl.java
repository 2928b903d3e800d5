package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ArchMailRef;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ArchMailRefRepositoryImpl
    extends BaseDao<ArchMailRef>
    implements ArchMailRefRepository
{

    /**
     * Supplied per request by injection. getConnection returns this field unchanged.
     */
    @Injected
    private Connection connection;

    /**
     * Get the {@link AbstractDao} used for CRUD operations.
     *
     * @return The {@link AbstractDao} implementation of the object.
     */
    @Override
    protected AbstractDao<ArchMailRef> getDao()
    {
        // The DAO is looked up from the registry on each call rather than stored.
        return DaoFactory.getDao(ArchMailRefDao.class);
    }


    @Override
    protected ArchMailRef newEntity()
    {
        return new ArchMailRef();
    }


    @Override
    protected Connection getConnection()
    {
        return connection;
    }

}
