/*
 * Database-backed repository for ArchMetadata, bound with request scope in the signature portal
 * module. It loads the metadata of many portfolios in one query and groups the rows by portfolio
 * id.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchMetadata;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class ArchMetadataDBRepository extends BaseDao<ArchMetadata> implements ArchMetadataRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ArchMetadata> getDao() {
        return DaoFactory.getDao(ArchMetadataTable.class);
    }

    @Override
    protected ArchMetadata newEntity() {
        return new ArchMetadata();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    public Map<Long, List<ArchMetadata>> findGroupedByPortfolioIds(@NotNull Long organizationId, @NotNull Set<Long> archivePortfolioIds) throws ValidationException, SecSignException {
        Objects.requireNonNull(organizationId, "Organization ID cannot be null.");
        Objects.requireNonNull(archivePortfolioIds, "Archive portfolio IDs cannot be null.");

        // An empty id set returns an immutable empty map without a query, so the IN condition
        // below never gets an empty list.
        if (archivePortfolioIds.isEmpty()) {
            return Collections.emptyMap();
        }

        ArchMetadata pattern = new ArchMetadata();

        pattern.setOrgId(organizationId);
        pattern.addCondition("archPortfolioId", Entity.IN, archivePortfolioIds);
        pattern.setOrderBy("metaDataIndex ASC");

        // groupingBy keeps encounter order, so each portfolio's list stays in metaDataIndex order,
        // and ids with no rows get no key. Example: for ids {7, 9} with rows only for 7, the map
        // holds key 7 alone.
        return findMatching(pattern)
                .stream().collect(Collectors.groupingBy(ArchMetadata::getArchPortfolioId));
    }
}
