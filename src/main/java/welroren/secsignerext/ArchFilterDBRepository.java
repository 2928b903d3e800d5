/*
 * Database-backed repository for ArchFilter entities, bound with request scope in the signature
 * portal module. Three overrides give the base class its DAO, its factory for new entities and the
 * injected connection. One query method loads the recent filters of one type for an organization.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchFilter;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class ArchFilterDBRepository extends BaseDao<ArchFilter> implements ArchFilterRepository {

    /**
     * Filled by injection rather than by a constructor, so on an instance the injector did not
     * fill, getConnection returns null.
     */
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ArchFilter> getDao() {
        return DaoFactory.getDao(ArchFilterProvider.class);
    }

    @Override
    protected ArchFilter newEntity() {
        return new ArchFilter();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    public List<ArchFilter> findRecentByFilterType(@NotNull Long organizationId, @NotNull ArchFilterType filterType) throws SecSignException {
        Objects.requireNonNull(organizationId, "Organization ID cannot be null.");
        Objects.requireNonNull(filterType, "Archive filter type cannot be null.");

        ArchFilter pattern = new ArchFilter();

        pattern.setFilterType(filterType.getValue());
        pattern.setOrgId(organizationId);
        // The query asks for at most 300 rows, newest dateCreated first, so filters older than
        // that count are not returned.
        pattern.setLimit(300L);
        pattern.setOrderBy("dateCreated DESC");

        return findMatching(pattern);
    }
}
