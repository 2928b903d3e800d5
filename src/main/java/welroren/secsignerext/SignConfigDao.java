package welroren.secsignerext;

import welroren.workflow.bo.SignConfig;

/**
 * Data access for the sign configurations of organisations; all behaviour comes from AbstractDao.
 */
public class SignConfigDao extends AbstractDao<SignConfig> {

    public SignConfigDao(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected SignConfig newEntity() {
        return new SignConfig();
    }
}
