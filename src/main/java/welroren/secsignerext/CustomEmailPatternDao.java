/*
 * Data access for WorkflPfMailPattrn rows: newEntity supplies the empty entity, and all other
 * behaviour comes from AbstractDao.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfMailPattrn;

/**
 * Data access for the mail patterns of portfolios.
 */
public class CustomEmailPatternDao extends AbstractDao<WorkflPfMailPattrn> {

    public CustomEmailPatternDao(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WorkflPfMailPattrn newEntity() {
        return new WorkflPfMailPattrn();
    }
}
