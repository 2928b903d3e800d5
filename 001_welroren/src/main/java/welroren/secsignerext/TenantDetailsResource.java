package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TenantDetailsResource
        extends AbstractTenantResource
{
    //~ Methods ------------------------------------------------------------------------------------

    @Override
    protected Set<Integer> getValidStatusCodes()
    {
        return tenantValidStatusCodes;
    }

    @Override
    protected void load( RequestContext ctx, Connection con )
          throws SQLException, ServiceException, WorkflowException
    {
        checkPermission( "welroren.secsignid.rest.v1.Tenant.getTenantDetails" );
        if ( getParamCount() > 1 ) throw wrongArgCount();
        if ( getParamCount() == 1 )
        {
            if ( !"AdminAttributes".equals( getArg( 0 ) ) )
            {
                throw invalidArgument();
            }
            result = getAdminAttributes();
        } else result = getDefaultAttributes();
    }

    @Override
    protected void save( RequestContext ctx, Connection con )
          throws SQLException, ServiceException, WorkflowException
    {
        checkPermission( "welroren.secsignid.rest.v1.Tenant.updateTenantDetails" );
        if ( getParamCount() != 1 ) throw wrongArgCount();
        if ( "AdminAttributes".equals( getArg( 0 ) ) )
        {
            saveAdminAttributes();
        } else throw invalidArgument();
    }

    @Override
    protected void delete( RequestContext ctx, Connection con )
          throws SQLException, ServiceException, WorkflowException
    {
        throw notSupported();
    }

    private final Map<String,Object> getDefaultAttributes()
          throws WorkflowException
    {
        List<TenantConfigTO> cris = ServiceLocator.getInstance().getTenantConfigService().findTenantConfigs( getCurrentId() );
        Map<String,Object> attributes = new LinkedHashMap<String,Object>();
        for ( TenantConfigTO cri : cris )
        {
            attributes.put( cri.getName(), toAttributeValue( cri ) );
        }
        return attributes;
    }

    private final Map<String,Object> getAdminAttributes()
          throws WorkflowException
    {
        List<TenantConfigTO> cris = ServiceLocator.getInstance().getTenantConfigService().findAdminConfigs( getCurrentId() );
        Map<String,Object> attributes = new LinkedHashMap<String,Object>();
        for ( TenantConfigTO cri : cris )
        {
            attributes.put( cri.getName(), toAttributeValue( cri ) );
        }
        return attributes;
    }

    private final void saveAdminAttributes()
          throws WorkflowException
    {
        ServiceLocator.getInstance().getTenantConfigService().save( getRequestBody(), getCurrentId(), getAttributes() );
    }
}
