package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmsHistory;

/**
 * Access handler for the {@link SmsHistory} business object.
 */

public class SmsHistoryRepository extends AbstractDao<SmsHistory> {
    /**
     * Constructor.
     *
     * @param requestContext request context (request-specific objects)
     * @param blContext global BL context
     */
    public SmsHistoryRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    @Override
    protected SmsHistory newEntity() {
        return new SmsHistory();
    }

    /**
     * Sets fields which contain user ID information to <code>null</code>
     * for the given userID.
     * @param userID must not be <code>null</code>
     * @param con database connection
     * @throws ValidationException is thrown in case that <code>null</code> is saved in NOT NULL fields
     * @throws ServiceException is thrown in case of any DB call errors
     * @throws SQLException is thrown in case of any DB call errors
     */
    public void clearUserIdFields(@NotNull final Long userID, final Connection con)
            throws ValidationException, ServiceException, SQLException {
        Objects.requireNonNull(userID, "Cannot set UserID-related fields to null. Given userIDID must not be null.");

        final SmsHistory filterObject = new SmsHistory();
        filterObject.setUserIdId(userID);

        final SmsHistory updateObject = new SmsHistory();
        // Same anonymization as for the remote signature history: rows remain, only user and
        // contact columns become NULL.
        updateObject.setNullColumns("userIdId", "firstName", "lastName", "emailAddress");

        update(updateObject, filterObject, con);
    }

    /**
     * Deletes the SMS history entries of the given user.
     * @param userId user ID to filter for, must not be <code>null</code>
     * @param con database connection
     * @return number of deleted entries
     * @throws ServiceException is thrown in case of any DB call errors
     * @throws SQLException is thrown in case of any DB call errors
     */
    public long deleteByUserId(@NotNull final Long userId, final Connection con)
            throws ServiceException, SQLException {
        final SmsHistory filterObject = new SmsHistory();
        filterObject.setUserId(userId);

        // Deletes every SMS history row of the user and returns how many were removed. This
        // filters on userId, while clearUserIdFields filters on userIdId.
        return delete(filterObject, con);
    }

    /**
     * Deletes the SMS history entries of the given organization.
     * @return number of deleted entries
     */
    public long deleteByOrgId(@NotNull final Long orgId, final Connection con)
            throws ServiceException, SQLException {
        final SmsHistory filterObject = new SmsHistory();
        filterObject.setOrgId(orgId);
        return delete(filterObject, con);
    }
}
