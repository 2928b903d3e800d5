/*
 * Reads and updates tenant attributes of the session's org for dashboard sessions. GET without a
 * path segment returns all attributes, and GET AdminAttributes only the admin ones. POST
 * AdminAttributes passes the request parameters to the service together with the org id and the
 * acting user's id. Each result maps attribute name to its converted transfer object.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TenantDetailsResource
        extends LoginStepBase
{
    //~ Methods ------------------------------------------------------------------------------------

    @Override
    protected Set<Integer> getAllowedSessionTypes()
    {
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    protected void doGet( RequestContext ctx, Connection con )
          throws SQLException, ServiceException, WorkflowException
    {
        requirePermission( "welroren.secsignid.rest.v1.Tenant.getTenantDetails" );
        // More than one segment is an unknown endpoint; a single segment other than
        // AdminAttributes is a bad request.
        if ( getPathSegmentCount() > 1 ) throw unknownEndpoint();
        if ( getPathSegmentCount() == 1 )
        {
            if ( !"AdminAttributes".equals( getPathSegment( 0 ) ) )
            {
                throw badRequest();
            }
            responseData = getAdminAttributes();
        } else responseData = getDefaultAttributes();
    }

    @Override
    protected void doPost( RequestContext ctx, Connection con )
          throws SQLException, ServiceException, WorkflowException
    {
        requirePermission( "welroren.secsignid.rest.v1.Tenant.updateTenantDetails" );
        if ( getPathSegmentCount() != 1 ) throw unknownEndpoint();
        if ( "AdminAttributes".equals( getPathSegment( 0 ) ) )
        {
            saveAdminAttributes();
        } else throw badRequest();
    }

    @Override
    protected void doDelete( RequestContext ctx, Connection con )
          throws SQLException, ServiceException, WorkflowException
    {
        throw methodNotAllowed();
    }

    private final Map<String,Object> getDefaultAttributes()
          throws WorkflowException
    {
        List<TenantConfigTO> cris = ServiceLocator.getInstance().getTenantConfigService().getAllTenantAttributes( getOrgId() );
        // LinkedHashMap keeps the order given by the service; a repeated name overwrites the
        // earlier value but keeps its first position.
        Map<String,Object> attributes = new LinkedHashMap<String,Object>();
        for ( TenantConfigTO cri : cris )
        {
            attributes.put( cri.getName(), TransferObject.toMap( cri ) );
        }
        return attributes;
    }

    private final Map<String,Object> getAdminAttributes()
          throws WorkflowException
    {
        List<TenantConfigTO> cris = ServiceLocator.getInstance().getTenantConfigService().getTenantAdminAttributes( getOrgId() );
        Map<String,Object> attributes = new LinkedHashMap<String,Object>();
        for ( TenantConfigTO cri : cris )
        {
            attributes.put( cri.getName(), TransferObject.toMap( cri ) );
        }
        return attributes;
    }

    private final void saveAdminAttributes()
          throws WorkflowException
    {
        // The tenant is always the session's org; no tenant id is read from the request path.
        ServiceLocator.getInstance().getTenantConfigService().updateTenantAdminAttributes( getParameters(), getOrgId(), getUserId().getId() );
    }
}
