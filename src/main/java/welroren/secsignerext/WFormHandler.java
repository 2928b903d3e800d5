/*
 * Specialises AbstractDao for WForm entities: the constructor forwards the request context and
 * session settings, and newEntity returns a newly constructed WForm.
 */
package welroren.secsignerext;

import welroren.webforms.bo.WForm;

/**
 * Data access object
 *
 */
public class WFormHandler
    extends AbstractDao<WForm>
{
    
    /**
     * 
     * @param requestContext 
     * @param dbSessionConfig 
     */
    public WFormHandler(RequestContext requestContext,
            DbSessionConfig dbSessionConfig)
    {
        super(requestContext, dbSessionConfig);
    }

    @Override
    protected WForm newEntity() {
        return new WForm();
    }
    
}
