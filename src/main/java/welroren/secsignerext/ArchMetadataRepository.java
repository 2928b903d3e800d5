/*
 * Repository contract for ArchMetadata, adding a lookup that returns the metadata of several
 * archive portfolios keyed by portfolio id.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchMetadata;

public interface ArchMetadataRepository extends EntityRepository<ArchMetadata> {

    Map<Long, List<ArchMetadata>> findGroupedByPortfolioIds(@NotNull Long organizationId, @NotNull Set<Long> archivePortfolioIds) throws ValidationException, SecSignException;
}
