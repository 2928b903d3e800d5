package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfUpldDoc;

/**
 * Data access for the documents uploaded at portfolio steps.
 */
public class UploadDocDeleter extends AbstractDao<WorkflPfUpldDoc> {

    public UploadDocDeleter(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WorkflPfUpldDoc newEntity() {
        return new WorkflPfUpldDoc();
    }
}
