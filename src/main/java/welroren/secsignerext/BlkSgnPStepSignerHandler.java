/*
 * Binds the generic AbstractDao to BlkSgnPStepSigner entities: the constructor hands the request
 * context and session settings to the base class, and newEntity supplies new instances.
 */
package welroren.secsignerext;

import welroren.workflow.bo.BlkSgnPStepSigner;

/**
 * Data Access Object.
 */
public class BlkSgnPStepSignerHandler
    extends AbstractDao<BlkSgnPStepSigner>
{
    
    /**
     * Constructor
     */
    public BlkSgnPStepSignerHandler(RequestContext requestContext,
            DbSessionConfig dbSessionConfig) {
        super(requestContext, dbSessionConfig);
    }

    @Override
    protected BlkSgnPStepSigner newEntity() {
        return new BlkSgnPStepSigner();
    }
    
}
