package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemoteSigHstry;

/**
 * Access handler for the RemoteSigHstry business object.
 */
public class RemoteSigHstryRepository extends AbstractDao<RemoteSigHstry> {

    /**
     * Constructor.
     * @param requestContext request context (request-specific objects)
     * @param blContext global BL context
     */
    public RemoteSigHstryRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    @Override
    protected RemoteSigHstry newEntity() {
        return new RemoteSigHstry();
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

        final RemoteSigHstry filterObject = new RemoteSigHstry();
        filterObject.setUserIdId(userID);

        final RemoteSigHstry updateObject = new RemoteSigHstry();
        // Clears the user reference plus name and e-mail columns on every history row of this
        // user; the rows themselves remain.
        updateObject.setNullColumns("userIdId", "firstName", "lastName", "emailAddress");

        // The update count is ignored, so a user without rows is not reported.
        update(updateObject, filterObject, con);
    }


}
