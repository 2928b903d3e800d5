/*
 * Specialises AbstractDao for WFormTmplConfig: the request context and session settings pass
 * unchanged to the base constructor, and newEntity answers each call with a new WFormTmplConfig.
 */
package welroren.secsignerext;

import welroren.webforms.bo.WFormTmplConfig;

/**
 * Data access object
 *
 */
public class WFormTmplConfigHandler
    extends AbstractDao<WFormTmplConfig>
{

    /**
     * 
     * @param requestContext 
     * @param dbSessionConfig 
     */
    public WFormTmplConfigHandler(RequestContext requestContext,
            DbSessionConfig dbSessionConfig)
            {
        super(requestContext, dbSessionConfig);
    }

    @Override
    protected WFormTmplConfig newEntity() {
        return new WFormTmplConfig();
    }
    
}
