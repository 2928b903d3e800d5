package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SigHistSettings;

/**
 * Access handler for the {@link SigHistSettings} business object.
 */

public class SigHistSettingsRepository extends AbstractDao<SigHistSettings> {
    /**
     * Constructor.
     *
     * @param requestContext request context (request-specific objects)
     * @param blContext global BL context
     */
    public SigHistSettingsRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    @Override
    protected SigHistSettings newEntity() {
        return new SigHistSettings();
    }

    /**
     * Deletes the history settings of the given organization.
     * @param orgID organization ID, must not be <code>null</code>
     * @param con database connection
     * @return number of deleted settings entries
     * @throws SQLException if a DB call fails
     * @throws ServiceException if a DB call fails
     */
    public long deleteByOrgId(@NotNull final Long orgID, final Connection con)
            throws SQLException, ServiceException {
        // Fails fast with NullPointerException before any delete is issued.
        Objects.requireNonNull(orgID, "Given orgID must not be null.");

        final SigHistSettings filterObject = new SigHistSettings();
        filterObject.setOrgId(orgID);

        // This deletes every settings row of the organization; the returned value is the number of
        // rows removed.
        return delete(filterObject, con);
    }
}
