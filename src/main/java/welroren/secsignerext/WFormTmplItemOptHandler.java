/*
 * Specialises AbstractDao for WFormTmplItemOpt: the constructor forwards the request context and
 * session settings to the base class, and newEntity returns a newly constructed WFormTmplItemOpt.
 */
package welroren.secsignerext;

import welroren.webforms.bo.WFormTmplItemOpt;

/**
 * Data access object
 *
 */
public class WFormTmplItemOptHandler
    extends AbstractDao<WFormTmplItemOpt>
{

    /**
     * 
     * @param requestContext 
     * @param dbSessionConfig 
     */
    public WFormTmplItemOptHandler(RequestContext requestContext, DbSessionConfig dbSessionConfig)
    {
        super(requestContext, dbSessionConfig);
    }

    @Override
    protected WFormTmplItemOpt newEntity() {
        return new WFormTmplItemOpt();
    }
    
}
