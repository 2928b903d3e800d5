/*
 * Builds usage statistics for one SecSign ID, named by the single path segment of a GET, and
 * returns them as a map of lists. buildStatistics looks the ID up and then fills up to four
 * sections: user status, BBS export, transactions and logins. Each section is read by an example
 * query ordered newest first and converted row by row into maps. Without the needed permission a
 * section is left out, or fails with 403 if explicitly requested. Users referenced by rows are
 * shared in one cache across sections, and devices for logins in a separate one.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.BBSExportHstry;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;
import welroren.mobile.bo.TransRelHstry;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;

public class SecSignIdStatisticsResource
        extends LoginStepBase
{
    //~ Static fields/initializers -----------------------------------------------------------------

    private static final String[] statisticTypes = { "userstatus",
                                                     "bbsexport",
                                                     "transactions",
                                                     "logins" };
    /**
     * Names of the fields copied from a history row into a UserStatus, so that userStatusToMap can
     * treat current and past statuses alike.
     */
    private static final String[] userFields = { "getUserId", "getUserStatusType" };

    //~ Methods ------------------------------------------------------------------------------------

    @Override
    protected String[] getResourceNames()
    {
        return statisticTypes;
    }

    @Override
    protected void doGet( RequestContext ctx, Connection con )
          throws SQLException, ServiceException, WorkflowException
    {
        // Exactly one segment, the SecSign ID name, is expected; any other count is an unknown
        // endpoint.
        if ( getPathSegmentCount() == 1 )
        {
            responseData = buildStatistics( getPathSegment( 0 ), ctx, con );
        } else throw unknownEndpoint();
    }

    @Override
    protected void doPost( RequestContext ctx, Connection con )
          throws WorkflowException
    {
        // not implemented
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete( RequestContext ctx, Connection con )
          throws WorkflowException
    {
        // not implemented
        throw methodNotAllowed();
    }

    private final Map<String, Object> buildStatistics( String secSignIdName, RequestContext ctx,
                                                       Connection con )
          throws SQLException, WorkflowException, ServiceException
    {
        // The ID is looked up once, and its user id and id feed the queries of every section.
        SecSignID secSignId = findSecSignId( secSignIdName, true, ctx, con );
        Map<String,Object> statisticMap = new HashMap<String,Object>();
        // Shared by all sections, so a user referenced by many rows (for example as owner of ten
        // transactions) is read from the database only once per request.
        Map<Long, Entity> entityRefs = new HashMap<Long, Entity>();
        if ( isRequested( "userstatus" ) )
        {
            if ( hasPermission( "welroren.secsignid.rest.v1.Statistic.getSecSignIdStatistic" ) )
            {
                // find user status item
                UserStatus userStatus = new UserStatusDao2( ctx, getDatabase()).findCurrentStatus( con, secSignId.getUserId() );
                
                // find user status history items
                UserStatusHistoryDao2 userStatusHDao = new UserStatusHistoryDao2( ctx, getDatabase() );
                UserStatusHistory query = new UserStatusHistory();
                query.setUserIdId( secSignId.getUserId() );
                query.setOrderBy( "statusChangeDate DESC" );
                List<UserStatusHistory> history = userStatusHDao.findByExample( query, con );

                List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
                // The current status comes first, followed by the history rows in statusChangeDate
                // DESC order.
                list.add( userStatusToMap( userStatus, ctx, con, true, entityRefs ) );

                for ( UserStatusHistory hui : history )
                {
                    // Only the fields named in userFields are copied into a fresh UserStatus, so
                    // the history row can pass through userStatusToMap like the current one.
                    UserStatus ui = AbstractDao.copyFields( hui, new UserStatus(), userFields );
                    list.add( userStatusToMap( ui, ctx, con, true, entityRefs ) );
                }
                statisticMap.put( "userstatuslist", list );
            } else if ( isExplicitlyRequested( "userstatus" ) )
            {
                // A missing permission fails the request only when the section was asked for
                // explicitly; otherwise the section is simply absent from the result. The other
                // three sections follow the same rule.
                throw new WorkflowException( "User '"+session.getUserName()+"' is not allowed to get userstatus statistic of a SecSign ID.", 403 );
            }
        }
        if ( isRequested( "bbsexport" ) )
        {
            if ( hasPermission( "welroren.secsignid.rest.v1.Statistic.getSecSignIdStatistic" ) )
            {
                BbsExportDao bbsExportDao = new BbsExportDao( ctx, getDatabase() );

                // build example entity to find BBS export history entities
                BBSExportHstry query = new BBSExportHstry();
                // The export history of the ID's user, newest first.
                query.setUserId( secSignId.getUserId() );
                query.setOrderBy( "dateCreated DESC" );

                List<BBSExportHstry> items = bbsExportDao.findByExample( query, con );
                List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
                for ( BBSExportHstry item : items )
                {
                    list.add( bbsExportToMap( item, ctx, con, entityRefs ) );
                }
                statisticMap.put( "bbsexportlist", list );
            } else if ( isExplicitlyRequested( "bbsexport" ) )
            {
                throw new WorkflowException( "User '"+session.getUserName()+"' is not allowed to get BBS export statistic of a SecSign ID.", 403 );
            }
        }
        if ( isRequested( "transactions" ) )
        {
            // This section needs its own permission, getTransactionStatistic, unlike the other
            // three.
            if ( hasPermission( "welroren.secsignid.rest.v1.Statistic.getTransactionStatistic" ) )
            {
                TransRelHstryBL transRelHstryBL = new TransRelHstryBL( ctx, getDatabase() );

                // build example entity to find Transaction history entities
                TransRelHstry query = new TransRelHstry();
                query.setUserId( secSignId.getUserId() );
                query.setOrderBy( "dateCreated DESC" );
                
                List<TransRelHstry> items = transRelHstryBL.findByExample( query, con );
                List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
                for ( TransRelHstry item : items )
                {
                list.add( transactionToMap( item, ctx, con, entityRefs ) );
                }
                statisticMap.put( "transactions", list );
            } else if ( isExplicitlyRequested( "transactions" ) )
            {
                throw new WorkflowException( "User '"+session.getUserName()+"' is not allowed to get transaction statistic of a SecSign ID.", 403 );
            }
        }
        if ( isRequested( "logins" ) )
        {
            if ( hasPermission( "welroren.secsignid.rest.v1.Statistic.getSecSignIdStatistic" ) )
            {
                UsageLogBl usageBl = new UsageLogBl( ctx, getDatabase() );
                
                // build example entity to find SecSignId use instances
                SecSignIDUse query = new SecSignIDUse();
                // createParent gets a value in each field set below and is passed as select-list
                // pattern to every OR condition built in the loop.
                SecSignIDUse createParent = new SecSignIDUse();
                createParent.setUserId( 1L );
                createParent.setSecSignIdId( 1L );
                createParent.setUseType( SecSignIDUseType.UseType.USE_TYPE_CREATE_SECSIGN_ID );
                createParent.setUserAgent( "" );
                createParent.setIpAddress( "" );
                createParent.setHost( "" );
                createParent.setDescription( "" );
                createParent.setDateCreated( new Date() );
                createParent.setVersion( 1L );
                SecSignIDUseType.UseType[] secSignIdUseTypeArr = SecSignIDUseType.UseType.values();
                // Adds one OR condition per use type, each restricted to this SecSign ID, so the
                // query covers every constant of the UseType enum and picks up a new one with no
                // change here.
                for ( SecSignIDUseType.UseType useType : secSignIdUseTypeArr )
                {
                    SecSignIDUse use = new SecSignIDUse();
                    use.setSecSignIdId( secSignId.getId() );
                    use.setUseType( useType );
                    try
                    {
                        use.setSelectListPattern( createParent );
                        query.addOrCondition( use );
                    } catch ( RuntimeException cp )
                    {
                        // A RuntimeException from building the conditions is rethrown as
                        // SQLException, which buildStatistics declares, keeping the original as
                        // cause.
                        throw new SQLException( cp.getMessage(), cp );
                    }
                }
                query.setOrderBy( "dateCreated DESC" );
                
                // Only the query itself is timed, and the duration is logged at info level.
                long start = System.currentTimeMillis();
                List<SecSignIDUse> items = usageBl.findByExample( query, con );
                Logger.info( "Time to get login stats took "+(System.currentTimeMillis()-start)+"ms." );
                
                List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
                // A device cache for this login list only; loginToMap describes its keys.
                Map<String,MobileDevice> mobileDevices = new HashMap<String,MobileDevice>();
                for ( SecSignIDUse item : items )
                {
                    list.add( loginToMap( item, ctx, con, mobileDevices ) );
                }
                statisticMap.put( "loginlist", list );
            } else if ( isExplicitlyRequested( "logins" ) )
            {
                throw new WorkflowException( "User '"+session.getUserName()+"' is not allowed to get login statistic of a SecSign ID.", 403 );
            }
        }
        
        return statisticMap;
    }

    /**
     * Converts one transaction row to a map. The user and the API user are added under user and
     * apiuser when they can be loaded.
     */
    private final Map<String,Object> transactionToMap( TransRelHstry trhsty, RequestContext ctx,
                                                       Connection con, Map<Long,Entity> entityRefs )
    {
        Map<String,Object> item = new HashMap<String,Object>();
        item.put( "tppname", trhsty.getTppName() );
        item.put( "resturlendpoint", trhsty.getRestUrlEndpoint() );
        item.put( "datecreated", trhsty.getDateCreated() );
        item.put( "releasedate", trhsty.getReleaseDate() );
        item.put( "accepted", trhsty.getAccepted() );

        // entityIds and propNames are parallel arrays: the id at index i is stored under the
        // property name at the same index.
        final Long[] entityIds = new Long[]{ trhsty.getUserId(),
                                             trhsty.getApiUserId() };
        final String[] propNames = new String[] { "user",
                                                  "apiuser" };
        item.putAll( loadEntities( entityIds, propNames, null, entityRefs, ctx, con ) );
        return item;
    }

    /**
     * Converts one export history row to a map. The status goes through putStatus, and the user,
     * exporter and confirmer are added as user, exportedby and confirmedby when loadable.
     */
    protected Map<String,Object> bbsExportToMap( BBSExportHstry bbsacc, RequestContext ctx,
                                                 Connection con, Map<Long,Entity> entityRefs )
    {
        Map<String,Object> item = new HashMap<String,Object>();
        item.put( "datecreated", bbsacc.getDateCreated() );
        item.put( "personid", bbsacc.getPersonId() );
        item.put( "clientid", bbsacc.getClientId() );
        item.put( "firstname", bbsacc.getFirstName() );
        item.put( "lastname", bbsacc.getLastName() );
        item.put( "email", bbsacc.getEmail() );
        item.put( "address1", bbsacc.getAddress1() );
        item.put( "address2", bbsacc.getAddress2() );
        item.put( "co", bbsacc.getCo() );
        item.put( "city", bbsacc.getCity() );
        item.put( "zip", bbsacc.getZip() );
        item.put( "state", bbsacc.getState() );
        item.put( "country", bbsacc.getCountry() );
        putStatus( bbsacc.getStatus(), item );
        item.put( "errormsg", bbsacc.getErrorMsg() );
        item.put( "firstletter", bbsacc.getFirstLetter() );

        final Long[] entityIds = new Long[]{ bbsacc.getUserId(),
                                             bbsacc.getExportedBy(),
                                             bbsacc.getConfirmedBy() };
        final String[] propNames = new String[] { "user",
                                                  "exportedby",
                                                  "confirmedby" };
        item.putAll( loadEntities( entityIds, propNames, null, entityRefs, ctx, con ) );
        return item;
    }

    /**
     * Converts one login row to a map of its use data plus, when found, the device used. The
     * device is looked up by SecSign ID and device index if the row has an index, else by the
     * SecSign ID alone, and is cached in mobileDevices.
     */
    private final Map<String,Object> loginToMap( SecSignIDUse use, RequestContext ctx,
                                                 Connection con, Map<String,MobileDevice> mobileDevices )
          throws SQLException, WorkflowException
    {
        Map<String,Object> item = new HashMap<String,Object>();
        final Long secSignIdId = use.getSecSignIdId();
        final Long mobIdx = use.getMobileDeviceIndex();

        if ( mobIdx != null )
        {
            // For example, SecSign ID 7 with index 2 gives the key 7-2. The SecSignID- prefix of
            // the other branch keeps the two kinds of key apart.
            final String key = secSignIdId+"-"+mobIdx;
            MobileDevice md = mobileDevices.get( key );
            if ( md == null )
            {
                MobileDeviceDao mobileDao = new MobileDeviceDao( ctx, getDatabase() );
                MobileDevice query = new MobileDevice();
                query.setSecSignIdId( secSignIdId );
                query.setDeviceIndex( mobIdx );
                List<MobileDevice> mds = mobileDao.findByExample( query, con );
                // No match leaves the row without device data and caches nothing, so the query
                // runs again for the next row with the same key. More than one match is answered
                // with 500.
                if ( !mds.isEmpty() )
                {
                    if ( mds.size() == 1 )
                    {
                        md = mds.get( 0 );
                        mobileDevices.put( key, md );
                    } else throw new WorkflowException( "Found "+mds.size()+" instances of mobile device for tupel (secSignIdId="+secSignIdId+", mobileDeviceIndex="+mobIdx+").", 500 );
                }
            }
            if ( md != null )
            {
                item.putAll( deviceToMap( md ) );
            }
        } else
        {
            final String key = "SecSignID-"+secSignIdId;
            MobileDevice md = mobileDevices.get( key );
            if ( md == null )
            {
                // device without index: look it up by the SecSignID only
                MobileDeviceDao mobileDao = new MobileDeviceDao( ctx, getDatabase() );
                MobileDevice query = new MobileDevice();
                query.setSecSignIdId( secSignIdId );
                List<MobileDevice> mds = mobileDao.findByExample( query, con );
                // Only a single device is used. None or several cause a marker with id -1 to be
                // cached, so this query runs once per SecSign ID.
                if ( mds.size() == 1 )
                {
                    md = mds.get( 0 );
                    mobileDevices.put( key, md );
                } else
                {
                    // cache a marker entry so the lookup is not repeated
                    MobileDevice marker = new MobileDevice();
                    marker.setId( -1L );
                    mobileDevices.put( key, marker );
                }
            }
            // The id check skips the marker, so rows in that case get no device fields.
            if ( md != null && md.getId() != null && md.getId().intValue() != -1 )
            {
                item.putAll( deviceToMap( md ) );
            }
        }
        // Use data is added to every row, whether or not a device was found.
        item.putAll( usageToMap( use ) );
        return item;
    }

    @Override
    protected Set<Integer> getAllowedSessionTypes()
    {
        return DASHBOARD_SESSION_TYPES;
    }

    /** The status of a user: type id, name, change date and text, with the user who changed it as "modifiedby" when detailed. */
    private final Map<String,Object> userStatusToMap( UserStatus status, RequestContext ctx, Connection con,
                                                      boolean withDetails, Map<Long,Entity> entityRefs )
    {
        Map<String,Object> item = new HashMap<String,Object>();
        item.put( "userstatustypeid", status.getUserStatusTypeId() );
        item.put( "userstatus", UserStatus.getUserStatusAsString( status ) );
        item.put( "statuschangedate", status.getStatusChangeDate() );
        item.put( "statusdescription", status.getStatusDescription() );
        if ( withDetails )
        {
            item.putAll( loadEntities( new Long[]{ status.getModifiedBy() }, new String[]{ "modifiedby" }, null, entityRefs, ctx, con ) );
        }
        return item;
    }

    /**
     * The users with the given ids, each as map of "id" and "name" (or of the given attributes) under the
     * property name of the same index; loaded users are kept in entityRefs. A user that cannot be loaded is left out.
     */
    private final Map<String,Object> loadEntities( Long[] entityIds, String[] propNames, String[] attributes,
                                                   Map<Long,Entity> entityRefs, RequestContext ctx, Connection con )
    {
        Map<String,Object> result = new HashMap<String,Object>();
        UserIdDao userDao = new UserIdDao( ctx, getDatabase() );
        for ( int i = 0; i < entityIds.length; i++ )
        {
            // A null id adds no property.
            if ( entityIds[i] == null )
            {
                continue;
            }
            Entity entity = entityRefs.get( entityIds[i] );
            try
            {
                // The database is asked only on a cache miss, and only a found user is cached, so
                // an id with no user is queried again each time it appears.
                if ( entity == null && ( entity = userDao.findById( entityIds[i], con ) ) != null )
                {
                    entityRefs.put( entityIds[i], entity );
                }
            } catch ( SQLException | ServiceException e )
            {
                // A load failure is logged and the property left out, so one unreadable user does
                // not fail the whole statistic.
                Logger.warn( "Cannot load user "+entityIds[i]+" for the statistics: "+e.getMessage() );
            }
            if ( entity != null )
            {
                // Map.of rejects null values, so the name goes through String.valueOf, which turns
                // a null name into the text null.
                result.put( propNames[i], attributes == null ? Map.of( "id", entity.getId(), "name", String.valueOf( entity.getName() ) )
                                                             : AbstractDao.toAttributeMap( entity, attributes, true, true, true ) );
            }
        }
        return result;
    }

    /** The numeric status as "status" and its text as "statustext" (0 open, 1 done, else failed). */
    private final void putStatus( Integer status, Map<String,Object> item )
    {
        item.put( "status", status );
        item.put( "statustext", status == null ? null : status.intValue() == 0 ? "open" : status.intValue() == 1 ? "done" : "failed" );
    }

    /** The device a login was made with. */
    private final Map<String,Object> deviceToMap( MobileDevice device )
    {
        Map<String,Object> item = new HashMap<String,Object>();
        item.put( "devicename", device.getDeviceName() );
        item.put( "devicemodel", device.getDeviceModel() );
        item.put( "deviceindex", device.getDeviceIndex() );
        item.put( "devicetype", device.getDeviceType() );
        item.put( "osversion", device.getOsVersion() );
        return item;
    }

    /** The data of one use of a SecSign ID. */
    private final Map<String,Object> usageToMap( SecSignIDUse use )
    {
        Map<String,Object> item = new HashMap<String,Object>();
        item.put( "usetype", use.getUseType() == null ? null : use.getUseType().name() );
        item.put( "datecreated", use.getDateCreated() );
        item.put( "ipaddress", use.getIpAddress() );
        item.put( "host", use.getHost() );
        item.put( "useragent", use.getUserAgent() );
        item.put( "description", use.getDescription() );
        return item;
    }
}
