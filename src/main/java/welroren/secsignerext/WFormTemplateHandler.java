/*
 * Specialises AbstractDao for WFormTemplate: the constructor forwards the request context and
 * session settings to the base class, and newEntity returns a new WFormTemplate.
 */
package welroren.secsignerext;

import welroren.webforms.bo.WFormTemplate;

/**
 * Data access object
 *
 */
public class WFormTemplateHandler
    extends AbstractDao<WFormTemplate>
{
    
    /**
     * 
     * @param requestContext 
     * @param dbSessionConfig 
     */
    public WFormTemplateHandler(RequestContext requestContext, DbSessionConfig dbSessionConfig)
    {
        super(requestContext, dbSessionConfig);
    }

    @Override
    protected WFormTemplate newEntity() {
        return new WFormTemplate();
    }
    
}
