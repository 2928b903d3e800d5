/*
 * Fetches one PIN record for a user in an organization by passing a query-by-example with both
 * IDs, and the injected connection, to the DAO. Callers get the record or null, and SQL errors
 * surface as SecSignException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.pintan.bo.Pin;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class PinService {

    @Injected
    private PinDao pinDao;

    @Injected
    private Connection connection;


    @Nullable
    public Pin findPinAccount(@NotNull Long userId, @NotNull Long orgId) throws SecSignException {
        // Both IDs are checked up front, so a null fails with NullPointerException before any
        // query runs.
        Objects.requireNonNull(userId, "Cannot fetch PIN account. Given userIDID must not be null.");
        Objects.requireNonNull(orgId, "Cannot fetch PIN account. Given orgID must not be null.");

        var qbe = new Pin();
        qbe.setUserIdId(userId);
        qbe.setOrgId(orgId);

        // At most one record is fetched. With several matches, whichever the DAO returns first is
        // used. With none, null is returned.
        qbe.setLimit(1L);
        List<Pin> pins;
        try {
            pins = this.pinDao.findByExample(qbe, connection);
        } catch (SQLException e) {
            // The SQLException is kept as the cause, and only the user ID goes into the message.
            throw new SecSignException("Cannot fetch PIN account of user " + userId + '.', e);
        }
        if (!pins.isEmpty()) {
            return pins.get(0);
        }

        return null;
    }

}
