package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import welroren.secpki.bo.SigDocOverHash;

/**
 * Access handler for the {@link SigDocOverHash} business object.
 */

public class SigDocOverHashRepository extends AbstractDao<SigDocOverHash> {
    /**
     * Constructor.
     *
     * @param requestContext request context (request-specific objects)
     * @param blContext      global BL context
     */
    public SigDocOverHashRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    /** @return the table of the business object */
    public String getTableName() {
        return newEntity().getTableName();
    }

    /**
     * Inserts one row, writing each column the entity's value of the attribute at the same
     * position (the id column its id); columns without a value are left to the database, and with
     * {@code readGeneratedId} the generated id is set on the entity.
     */
    public void insertColumns(SigDocOverHash entity, String tableName, String[] columns, String[] attributes, boolean readGeneratedId,
            Connection con) throws SQLException {
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < attributes.length; i++) {
            Object v = attributes[i].equals(entity.getIdName()) ? entity.getId() : readAttribute(entity, attributes[i]);
            if (v != null) {
                cols.add(quote(columns[i]));
                values.add(v instanceof BinaryValue ? ((BinaryValue) v).getBytes() : v);
            }
        }
        String sql = "INSERT INTO " + quote(tableName) + " (" + String.join(", ", cols) + ") VALUES ("
                + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")";
        try (PreparedStatement st = readGeneratedId ? con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : con.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                st.setObject(i + 1, values.get(i));
            }
            st.executeUpdate();
            if (readGeneratedId) {
                try (ResultSet keys = st.getGeneratedKeys()) {
                    if (keys.next()) {
                        entity.setId(keys.getLong(1));
                    }
                }
            }
        }
    }

    /** Counts the matching rows without the placeholder row (object id {@link SigDocOverHash#DUMMY_ID}). */
    @Override
    public long count(SigDocOverHash filter, Connection con) throws SQLException {
        return findByExample(filter, con).stream().filter(h -> !Long.valueOf(SigDocOverHash.DUMMY_ID).equals(h.getObjectId())).count();
    }

    /** @return all rows without the placeholder row (object id {@link SigDocOverHash#DUMMY_ID}) */
    public List<SigDocOverHash> getAll(Connection con) throws SQLException {
        return findByExample(new SigDocOverHash(), con).stream().filter(h -> !Long.valueOf(SigDocOverHash.DUMMY_ID).equals(h.getObjectId()))
                .collect(Collectors.toList());
    }

    /**
     * Entity factory for the base class: returns a new, empty SigDocOverHash on every call.
     */
    @Override
    protected SigDocOverHash newEntity() {
        return new SigDocOverHash();
    }
}
