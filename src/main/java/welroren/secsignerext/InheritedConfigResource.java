/*
 * Serves the inherited configuration of a tenant to dashboard sessions. GET returns the service's
 * config view as a map. POST regroups dotted request parameter names into one map per config and
 * hands them to the service for update, and DELETE is refused. GET and POST each check their own
 * permission first and then resolve the tenant through getTenantId, which reads the optional path
 * segment. The POST path also checks a second permission inside saveThemeConfig.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class InheritedConfigResource
        extends LoginStepBase
{
    //~ Instance fields ----------------------------------------------------------------------------

    private BiFunction<String,TransferObject,Map<String,Object>> labelMessageIdFunction;
    private BiFunction<String,TransferObject,Map<String,Object>> descriptionMessageIdsFunction;

    //~ Methods ------------------------------------------------------------------------------------

    @Override
    protected Set<Integer> getAllowedSessionTypes()
    {
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    protected void doGet( RequestContext ctx, Connection con )
          throws WorkflowException, SQLException, ServiceException
    {
        if ( hasPermission( "welroren.secsignid.rest.v1.TenantConfiguration.getTenantConfiguration" ) )
        {
            // With no path segment this is the session's org; with one segment it is the tenant id
            // given there.
            Long orgId = getTenantId();
            OrgInheritedConfigTO cfg = ServiceLocator.getInstance().getOrgInheritConfigService().
                  getOrgConfigView( orgId );
            responseData = toConfigMap( cfg );
        } else throw new WorkflowException( "User '"+session.getUserName()+"' is not allowed to get details of the org inheriting config.", 403 );
    }

    @Override
    protected void doPost( RequestContext ctx, Connection con )
          throws SQLException, ServiceException, WorkflowException
    {
        if ( hasPermission( "welroren.secsignid.rest.v1.TenantConfiguration.updateTenantConfiguration" ) )
        {
            // Only one segment is accepted here, so unlike GET a POST never falls back to the
            // session's org; getTenantId then reads the tenant id from that segment.
            if ( getPathSegmentCount() == 1 )
            {
                saveThemeConfig( getTenantId(),
                                 getParameters() );
            } else throw unknownEndpoint();
        } else throw new WorkflowException( "User '"+session.getUserName()+"' is not allowed to update the org inheriting config.", 403 );
    }

    @Override
    protected void doDelete( RequestContext ctx, Connection con )
          throws WorkflowException
    {
        // not allowed
        throw methodNotAllowed();
    }

    private final Map<String,Object> toConfigMap( OrgInheritedConfigTO cfgItem )
    {
        ConversionContext cc = new ConversionContext();
        cc.addRule( "labelmessageid", labelMessageIdFunction, true );
        cc.addRule( "descriptionmessageids", descriptionMessageIdsFunction, true );
        // The rules must be added to the context before conversion so that TransferObject.toMap
        // applies them to those two keys.
        return TransferObject.toMap( cfgItem, cc );
    }

    private final void saveThemeConfig( Long tenantId, Map<String,Object> newCfg )
          throws WorkflowException, SQLException, ServiceException
    {
        if ( hasPermission( "welroren.secsignid.rest.custom.v1.DashboardSettings.updateDashboardSettings" ) )
        {
            // Maps a group key (config name, or config name plus sub name) to its value names and
            // values. For example, theme.color=red and theme.dark.color=black give
            // {theme={color=red}, theme.dark={color=black}}.
            Map<String,Map<String,Object>> configMap = new HashMap<String,Map<String,Object>>();
            Iterator<Entry<String,Object>> iter = newCfg.entrySet().iterator();
            while ( iter.hasNext() )
            {
                final Entry<String,Object> nvp = iter.next();
                final String name = nvp.getKey();
                // config name and value name, separated by dots
                final String[] nameFlds = StringUtils.split( name, '.' );
                // Names with fewer than two dot-separated parts are rejected with 400, and so are
                // names with more than three parts further down. Because this happens inside the
                // loop before the service call, one bad parameter means nothing is saved.
                if ( nameFlds == null || nameFlds.length < 2 ) throw new WorkflowException( "Could not parse config name with value name: "+name, 400 );
                final String configName = nameFlds[0];
                // Only the first part is checked against ConfigType; the sub name of a three-part
                // key is taken as given.
                if ( !ConfigType.isKnownName( configName ) ) throw new WorkflowException( "No valid config name specified: "+configName, 400 );
                Map<String,Map<String,Object>> parentMap = configMap;
                if ( nameFlds.length == 2 )
                {
                    final String keyName = nameFlds[1];
                    Map<String,Object> map = parentMap.computeIfAbsent( configName, (n)-> { return new HashMap<String,Object>(); } );
                    // map cannot be null
                    map.put( keyName, nvp.getValue() );
                } else if ( nameFlds.length == 3 )
                {
                    final String keyName = nameFlds[2];
                    // The group key keeps the first two parts joined by a dot, so config.sub.key
                    // and config.key end up in different groups.
                    Map<String,Object> map = parentMap.computeIfAbsent( configName+"."+nameFlds[1], (n)-> { return new HashMap<String,Object>(); } );
                    // map cannot be null
                    map.put( keyName, nvp.getValue() );
                } else throw new WorkflowException( "Could not parse config name with value name: "+name, 400 );
            }
            // One transfer object is built per group, and all of them go to the service in a
            // single call.
            List<TenantInheritedConfigTO> inheritedCfgItems = configMap.entrySet().stream()
                  .map( (n)->
            {
                return TenantInheritedConfigTO.create( tenantId, n.getKey(), n.getValue() );
            }).collect( Collectors.toList() );
            ServiceLocator.getInstance().getOrgInheritConfigService().updateInheritConfigs( tenantId, inheritedCfgItems );
        } else throw new WorkflowException( "User '"+session.getUserName()+"' is not allowed to get details of a organization theme configuration.", 403 );
    }

    private final Long getTenantId()
          throws WorkflowException
    {
        Long tenantId = null;
        // More than one segment is answered as an unknown endpoint.
        if ( !hasPathSegments() )
        {
            tenantId = getOrgId();
        } else if ( getPathSegmentCount() == 1 )
        {
            // the tenant id itself
            tenantId = getPathSegmentAsLong( 0 );
        } else throw unknownEndpoint();
        return tenantId;
    }
}
