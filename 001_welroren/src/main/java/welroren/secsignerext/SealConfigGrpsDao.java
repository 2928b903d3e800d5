package welroren.secsignerext;

import welroren.workflow.bo.SealConfigGrps;

/**
 * Data access for the mappings of seal configurations to generic user groups; all behaviour comes
 * from AbstractDao.
 */
public class SealConfigGrpsDao extends AbstractDao<SealConfigGrps> {

    public SealConfigGrpsDao(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected SealConfigGrps newEntity() {
        return new SealConfigGrps();
    }
}
