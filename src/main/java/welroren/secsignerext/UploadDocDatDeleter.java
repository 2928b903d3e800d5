package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfUpDocDat;

/**
 * Data access for the data of documents uploaded at portfolio steps.
 */
public class UploadDocDatDeleter extends AbstractDao<WorkflPfUpDocDat> {

    public UploadDocDatDeleter(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WorkflPfUpDocDat newEntity() {
        return new WorkflPfUpDocDat();
    }
}
