/*
 * Declares lookups of SecSign IDs, their user ids and signers. Each of the two default methods
 * runs one read on its own connection from the current RequestContext: open, query through
 * SecSignIdLookup, commit and return. An SQLException rolls back and is rethrown as a
 * WorkflowException naming the input, and the connection is closed in finally on every path.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;

public interface SecSignIdService {

    Set<Long> getUserIds(SecSignID secsignId) throws ServiceException;

    List<? extends ExternalGroup> getSigners(SecSignID secsignId, Long orgId);

    @Nullable ExternalGroup findSigner(Long orgId, String signerName) throws ServiceException;

    /**
     * Reads the SecSign ID of the name in the org, in a transaction of its own.
     *
     * @see SecSignIdLookup#findSecSignId(String, Long, boolean, boolean, Connection)
     */
    @Nullable
    default SecSignID findSecSignId(@NotNull String name, @Nullable Long orgId, boolean required, boolean withTenants) throws WorkflowException {
        RequestContext context = RequestContext.getCurrent();
        // Declared before the try so that catch and finally can reach it; it is still null there
        // if openConnection throws.
        Connection con = null;
        try {
            con = context.openConnection();
            SecSignID secSignId = new SecSignIdLookup(context, null).findSecSignId(name, orgId, required, withTenants, con);
            // The commit comes before the return, so the finally block closes a connection whose
            // transaction has already ended.
            context.commit(con);
            return secSignId;
        } catch (SQLException e) {
            context.rollback(con, e);
            throw new WorkflowException("Cannot read the SecSign ID '" + name + "': " + e.getMessage(), e);
        } finally {
            context.closeConnection(con);
        }
    }

    /** @return the SecSign ID of the user in the org, or null if the user has none */
    @Nullable
    default SecSignID getSecSignId(@NotNull Long userId, @Nullable Long orgId) throws WorkflowException {
        RequestContext context = RequestContext.getCurrent();
        Connection con = null;
        try {
            con = context.openConnection();
            SecSignID filter = new SecSignID();
            filter.setUserIdId(userId);
            filter.setOrgId(orgId);
            List<SecSignID> rows = new SecSignIdLookup(context, null).findByExample(filter, con);
            // If several rows match the user and org, the first in returned order is used; no
            // match gives null.
            SecSignID secSignId = rows.isEmpty() ? null : rows.get(0);
            context.commit(con);
            return secSignId;
        } catch (SQLException e) {
            context.rollback(con, e);
            throw new WorkflowException("Cannot read the SecSign ID of user " + userId + ": " + e.getMessage(), e);
        } finally {
            context.closeConnection(con);
        }
    }
}
