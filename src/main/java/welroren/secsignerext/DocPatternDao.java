package welroren.secsignerext;

import welroren.workflow.bo.WorkflDocPattern;

/**
 * Data access for the document patterns of workflows.
 */
public class DocPatternDao extends AbstractDao<WorkflDocPattern> {

    public DocPatternDao(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WorkflDocPattern newEntity() {
        return new WorkflDocPattern();
    }
}
