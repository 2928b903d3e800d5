/*
 * Data access for ArchFilter: passes the request context and session configuration to AbstractDao,
 * and newEntity returns new ArchFilter objects.
 */
package welroren.secsignerext;

import welroren.archive.bo.ArchFilter;

/**
 * DAO for {@link ArchFilter}.
 */
public class ArchFilterProvider extends AbstractDao<ArchFilter> {

    public ArchFilterProvider(RequestContext reqCtx, DbSessionConfig sessionConfig) {
        super(reqCtx, sessionConfig);
    }

    @Override
    protected ArchFilter newEntity() {
        return new ArchFilter();
    }
}
