package welroren.secsignerext;

import welroren.workflow.bo.BulkSignProcess;

/**
 * Data Access Object.
 *
 */
public class BulkSignProcessHandler 
    extends AbstractDao<BulkSignProcess> {
    
    /**
     * Creates a new instance.
     * 
     * @param requestContext
     * @param dbSessionConfig
     */
    public BulkSignProcessHandler(
        RequestContext requestContext,
        DbSessionConfig dbSessionConfig
    ) {
        super(requestContext, dbSessionConfig);
    }

    /**
     * Factory hook for the generic base class. Returns a new BulkSignProcess on every call.
     */
    @Override
    protected BulkSignProcess newEntity() {
        return new BulkSignProcess();
    }
  
}
