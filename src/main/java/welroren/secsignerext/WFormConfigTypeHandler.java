/*
 * Specialises AbstractDao for WFormConfigType: the request context and session settings go
 * unchanged to the base constructor, and newEntity answers each call with a new WFormConfigType.
 */
package welroren.secsignerext;

import welroren.webforms.bo.WFormConfigType;

/**
 * Data access object
 *
 */
public class WFormConfigTypeHandler
    extends AbstractDao<WFormConfigType> {
    
    /**
     * 
     * @param requestContext 
     * @param dbSessionConfig 
     */
    public WFormConfigTypeHandler(RequestContext requestContext,
            DbSessionConfig dbSessionConfig)
            {
        super(requestContext, dbSessionConfig);
    }

    @Override
    protected WFormConfigType newEntity() {
        return new WFormConfigType();
    }

}
