/*
 * Specialises AbstractDao for WFormTempItem: the request context and session settings pass
 * straight to the base constructor, and newEntity answers each call with a new WFormTempItem.
 */
package welroren.secsignerext;

import welroren.webforms.bo.WFormTempItem;

/**
 * Data access object
 *
 */
public class WFormTempItemHandler
    extends AbstractDao<WFormTempItem>
{
    
    /**
     * 
     * @param requestContext 
     * @param dbSessionConfig 
     */
    public WFormTempItemHandler(RequestContext requestContext,
            DbSessionConfig dbSessionConfig)
            {
        super(requestContext, dbSessionConfig);
    }

    @Override
    protected WFormTempItem newEntity() {
        return new WFormTempItem();
    }

}
