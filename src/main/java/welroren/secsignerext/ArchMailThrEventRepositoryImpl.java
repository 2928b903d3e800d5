package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ArchMailThrEvent;

/**
 * <p>
 * Module-specific implementation for the {@link ArchMailThrEventRepository} interface.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ArchMailThrEventRepositoryImpl
    extends BaseDao<ArchMailThrEvent>
    implements ArchMailThrEventRepository
{

    /**
     * Supplied per request by injection. getConnection returns it unchanged.
     */
    @Injected
    private Connection connection;

    /**
     * Get the {@link AbstractDao} used for CRUD operations.
     *
     * @return The {@link AbstractDao} implementation of the object.
     */
    @Override
    protected AbstractDao<ArchMailThrEvent> getDao()
    {
        // Resolved from the registry on every call.
        return DaoFactory.getDao(ArchMailThrEventDao.class);
    }


    @Override
    protected ArchMailThrEvent newEntity()
    {
        // Returns a fresh entity on each call, so instances are never shared.
        return new ArchMailThrEvent();
    }


    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
