package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfDocAccess;

/**
 * Data access for the document access of portfolio steps.
 */
public class DocAccessDeleter extends AbstractDao<WorkflPfDocAccess> {

    public DocAccessDeleter(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WorkflPfDocAccess newEntity() {
        return new WorkflPfDocAccess();
    }
}
