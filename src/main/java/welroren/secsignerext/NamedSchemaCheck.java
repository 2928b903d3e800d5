/*
 * Base for checks that compare an entity's expected columns with the live database schema.
 * Subclasses provide newEntity, and each check keeps a root name used as schema name and a lookup
 * name for finding its database in the request context. checkSchemaMatch runs four concrete checks
 * against one connection and throws SQLException unless all of them match.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.TreeSet;

public abstract class NamedSchemaCheck<T extends Entity> extends AbstractDao<T> {
    private String rootName;
    private String lookupName;
    protected NamedSchemaCheck(RequestContext requestContext, DbSessionConfig dbSessionConfig, String rootName, String lookupName) {
        super(requestContext, dbSessionConfig);
        this.rootName = rootName;
        this.lookupName = lookupName;
    }

    public String getRootName() {
        return rootName;
    }

    public AbstractDatabase getDbAccess() {
        // The database comes from the request context by lookup name on each call; nothing is
        // cached here.
        return requestContext.getDatabase(lookupName);
    }

    /**
     * Compares the entity's columns (id and attributes) with its table in the schema named by the
     * root name, or the database's JDBC schema when that is null. Names compare ignoring case; a
     * column of the entity missing in the table is logged and is a mismatch, extra table columns
     * are tolerated.
     */
    public boolean matchesSchema(AbstractDatabase dbAccess, Connection connection) throws SQLException {
        T entity = newEntity();
        // A null root name falls back to the JDBC schema set for the database's connection id.
        String schema = (null != getRootName()) ? getRootName() : dbAccess.getSettings().getJdbcSchema(dbAccess.getConnectionId());
        Set<String> columns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Metadata is fetched for every table in the schema and filtered here. The table name is
        // compared ignoring case, so "XAIP" and "xaip" are the same table.
        try (ResultSet rs = connection.getMetaData().getColumns(null, schema, "%", "%")) {
            while (rs.next()) {
                if (entity.getTableName().equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                    columns.add(rs.getString("COLUMN_NAME"));
                }
            }
        }
        Set<String> expected = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String attr : entity.getAttributeNames()) {
            expected.add(attr);
        }
        // The id column joins the expected set only when idColumn returns non-null. Example:
        // attributes name and created with id column id, against table columns ID and NAME, leaves
        // created missing, so the check warns once and returns false.
        String idCol = idColumn(entity);
        if (null != idCol) {
            expected.add(idCol);
        }
        boolean match = true;
        // The loop does not stop at the first missing column, so every gap is logged in one run.
        for (String col : expected) {
            if (!columns.contains(col)) {
                Logger.warn("Column " + col + " of " + entity.getTableName() + " is missing in the database schema.");
                match = false;
            }
        }
        return match;
    }

    public static void checkSchemaMatch(RequestContext requestContext, AbstractDatabase dbAccess, Connection connection, String rootName, String lookupName) throws SQLException {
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
        if (res){
            Logger.info("All BLs match the database schema (or difference tolerated).");
        } else {
            throw new SQLException("Not all BLs match the database schema. See the log file for details.");
        }
    }
}
