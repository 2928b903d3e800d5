package welroren.secsignerext;

import welroren.workflow.bo.SealConfig;

/**
 * Data access for the seal configurations of organisations; all behaviour comes from AbstractDao.
 */
public class SealConfigDao extends AbstractDao<SealConfig> {

    public SealConfigDao(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected SealConfig newEntity() {
        return new SealConfig();
    }
}
