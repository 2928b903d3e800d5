/*
 * Repository contract for ArchFilter entities, adding a lookup of recent filters by organization
 * and ArchFilterType.
 */
package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchFilter;

public interface ArchFilterRepository extends EntityRepository<ArchFilter> {

    List<ArchFilter> findRecentByFilterType(@NotNull Long organizationId, @NotNull ArchFilterType filterType) throws SecSignException;
}
