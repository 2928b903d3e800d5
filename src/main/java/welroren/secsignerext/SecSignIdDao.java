package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.AllSecSignIDUse;

/**
 * Repository for SecSignID. BaseDao does its work through SecSignIdLookup on the injected
 * connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SecSignIdDao extends BaseDao<SecSignID> implements SecSignIdRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<SecSignID> getDao() {
        return DaoFactory.getDao(SecSignIdLookup.class);
    }

    @Override
    protected SecSignID newEntity() {
        return new SecSignID();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * @param freeText  whether the text may stand anywhere in a field, rather than at its start
     * @param sortOrder the column to sort by; ignored unless it is a column of the users
     * @return at most limit users of the org of whom one of the fields holds the text, ignoring case
     */
    public List<AllSecSignIDUse> findMatchingUsers(String text, boolean freeText, String[] fields, String sortOrder, boolean ascending,
            long limit, Long orgId, Connection con) throws SQLException, ValidationException {
        AllSecSignIDUse filter = new AllSecSignIDUse();
        filter.setOrgId(orgId);
        addLikeCondition((freeText ? "%" : "") + text + "%", fields, filter, AllSecSignIDUse::new);
        setOrderAndLimit(filter, sortOrder, ascending, limit);
        return DaoFactory.getDao(SecSignIdLookup.class).findByExample(filter, con);
    }

    /** Adds to the filter the condition that one of the fields contains the text, ignoring case. */
    public static void addSearchCondition(String text, String[] fields, AllSecSignIDUse filter) throws ValidationException {
        addLikeCondition("%" + text + "%", fields, filter, AllSecSignIDUse::new);
    }

    /** Adds to the filter the condition that one of the fields, of those it has, is like the pattern, ignoring case. */
    static void addLikeCondition(String likePattern, String[] fields, Entity filter, Supplier<? extends Entity> newFilter) throws ValidationException {
        Entity anyField = newFilter.get();
        for (String field : fields) {
            if (Arrays.stream(filter.getAttributeNames()).anyMatch(field::equalsIgnoreCase)) {
                Entity alternative = newFilter.get();
                alternative.setOperator(field, Entity.LOWER);
                alternative.addCondition(field, Entity.LIKE, likePattern.toLowerCase());
                anyField.addOrCondition(alternative);
            }
        }
        if (anyField.getOperators().getValues() != null) {
            filter.addAndPattern(anyField);
        }
    }

    /** Sorts by the column, if the filter has it, and limits the rows. */
    static void setOrderAndLimit(Entity filter, String sortOrder, boolean ascending, long limit) {
        if (sortOrder != null && Arrays.stream(filter.getAttributeNames()).anyMatch(sortOrder::equalsIgnoreCase)) {
            filter.setOrderBy(sortOrder + (ascending ? " ASC" : " DESC"));
        }
        filter.setLimit(limit);
    }
}
