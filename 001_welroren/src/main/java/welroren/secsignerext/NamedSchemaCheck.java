package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Takes its root name and lookup name as arguments, so each subclass can be checked against the
 * names it is given.
 */
public abstract class NamedSchemaCheck<T extends Entity> extends AbstractDao<T> {
    private String rootName;
    private String lookupName;
    protected NamedSchemaCheck(RequestContext requestContext, DbSessionConfig dbSessionConfig, String rootName, String lookupName) {
        super(requestContext, dbSessionConfig);
        this.rootName = rootName;
        this.lookupName = lookupName;
    }

    @Override
    public String getRootName() {
        return rootName;
    }

    @Override
    public DbAccess getDbAccess() {
        // Looked up again from lookupName on every call; nothing is cached here.
        return lookupDbAccess(lookupName);
    }

    /**
     * Runs the four schema checks against the same connection. Any single mismatch makes the whole
     * check fail.
     */
    public static void checkSchemaMatch(RequestContext requestContext, DbAccess dbAccess, Connection connection, String rootName, String lookupName) throws SQLException {
        Logger.debug("Will check whether all BLs match the database schema.");
        // non-short-circuit '&' so that every check runs and logs its differences
        boolean res = (true
                &  (new XaipSchemaCheck(requestContext, null, rootName, lookupName))
                        .matchesSchema(dbAccess, connection)
                &  (new SecondBlSchemaCheck(requestContext, null, rootName, lookupName))
                        .matchesSchema(dbAccess, connection)
                &  (new ThirdBlSchemaCheck(requestContext, null, rootName, lookupName))
                        .matchesSchema(dbAccess, connection)
                &  (new FourthBlSchemaCheck(requestContext, null, rootName, lookupName))
                        .matchesSchema(dbAccess, connection)
        );
        // A mismatch throws instead of returning false, so the caller cannot go on with a
        // differing schema.
        if (res){
            Logger.info("All BLs match the database schema (or difference tolerated).");
        } else {
            throw new SQLException("Not all BLs match the database schema. See the log file for details.");
        }
    }
}
