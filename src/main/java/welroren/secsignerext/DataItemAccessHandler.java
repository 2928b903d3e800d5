package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataItemAccess;

/**
 * DataItemAccessHandler
 * 
 */
public class DataItemAccessHandler 
    extends AbstractDao<DataItemAccess>
{

    public DataItemAccessHandler(
        RequestContext requestContext,
        DbSessionConfig dbSessionConfig)
    {
        super(requestContext, dbSessionConfig);
    }
  
    @Override
    protected DataItemAccess newEntity() {
        return new DataItemAccess();
    }
    
    /**
     * Synchronisiert alle Änderungen der Dokumentengruppen in der DBS
     * @param c Connection
     * @param p DataItemAccessChanges
     * @return rs ActionResult
     * @throws ServiceException Service exception
     * @throws SQLException database exception
     * @throws ValidationException signature exception
     */
    public ReportResponse syncAccess(
        Connection c,
        DataItemAccessChanges p
    )
    throws     
        ServiceException,
        SQLException,
        ValidationException
    {
        // Für die Rückgabe
        ReportResponse rs = new ReportResponse();
        // Handler
        DataItemAccessHandler handler = new DataItemAccessHandler(requestContext, dbSessionConfig);
        // Benutzergruppen
        UserGroupDao usergroupDAO = new UserGroupDao(requestContext, dbSessionConfig);
        // Dokumente
        DataItemDao dataitemDAO = new DataItemDao(requestContext, dbSessionConfig);
        
        // Handle removals
        if ( null != p.getRemoved() ){
            // Removals run before additions, so an access that is both removed and added in one
            // change ends up present. A null list is skipped. All work uses the caller's
            // connection c.
            for(DataItemAccess item : p.getRemoved()){
                // The access is deleted first, and the data item and group are looked up
                // afterwards. Title and name are read without null checks, so both lookups must
                // return an object.
                handler.delete(item, c);
                // Eintrag erzeugen - wir brauchen das DataItem
                DataItem dataitem = dataitemDAO.findDataItem(item.getDataItemId(), c);
                // Sowie die alte Benutzergruppe
                UserGroup oldUserGroup = usergroupDAO.findById(item.getUserGroupId(), c);
                // Jetzt, nachdem die Beziehung aufgelöst ist
                String logstring = "DataItem: '" + dataitem.getTitle() + "' gelöscht aus Benutzergruppe '" 
                    + oldUserGroup.getName() + "'";
                // Removals are audited with code 2301, and additions with code 2100, each with the
                // group and data item ids.
                logAudit(c, dbSessionConfig.getLifetime(), 2301, 
                logstring, item.getUserGroupId(),
                "usergroupid", 
                item.getDataItemId(), "dataitemid");
            }
        }
        
        // Handle insertions
        if ( null != p.getAdded() ){
            for(DataItemAccess item : p.getAdded()){
                // The third argument passed here is false.
                handler.insert(item, c, false);
                // Eintrag erzeugen - wir brauchen das DataItem
                DataItem dataitem = dataitemDAO.findDataItem(item.getDataItemId(), c);
                // Sowie die neue Benutzergruppe
                UserGroup newUserGroup = usergroupDAO.findById(item.getUserGroupId(), c);
                String logstring = "DataItem: '" + dataitem.getTitle() + "' eingefügt in die" 
                        + " Benutzergruppe '" 
                    + newUserGroup.getName() + "'";
                logAudit(c, dbSessionConfig.getLifetime(), 2100, 
                logstring, item.getUserGroupId(),
                "usergroupid", 
                item.getDataItemId(), "dataitemid");
                
            }
        }
        
        
        // Only reached if every item succeeded. An exception propagates after earlier items were
        // already processed on c.
        rs.setStatusMsg("OK");
        rs.setStatusCode(0);
        
        return rs;
        
    }
    
    /**
     * Writes an audit line of the user's action (2100 access added, 2301 access removed) on the
     * two objects, each given by id and kind.
     */
    private void logAudit(Connection c, Long userId, int actionType, String message, Long id1, String kind1, Long id2, String kind2) {
        Logger.info("Audit: user " + userId + ", action " + actionType + ": " + message + " (" + kind1 + " " + id1 + ", " + kind2 + " " + id2 + ")");
    }

}
