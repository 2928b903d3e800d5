/*
 * Loads and deletes PIN accounts, where an account is handled as a pair of its PIN row and the
 * user id row it belongs to. Both load methods return null when no PIN row is found. Deletion
 * takes such a pair, checks that every needed id and the account name are present, and then
 * removes the data in a fixed order: rows keyed by the PIN id, contact requests and directories of
 * the user, and finally the PIN and user id rows. The account's cache entry is invalidated last.
 * All DAO calls share the injected request connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.AccessToken;
import welroren.mobile.bo.PluginReg;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinError;
import welroren.user.bo.UserId;

/**
 * Provides PIN account specific functionality.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class PinAccountService {

    /**
     * Every DAO call in this class runs on this one injected connection.
     */
    @Injected
    private Connection connection;

    /**
     * Loads a PIN account by its database id.
     *
     * @param pinAccountId the PIN account id.
     * @return tuple of PIN and user id, null if not found.
     * @throws ServiceException if error.
     * @throws SQLException     if error.
     */
    @Nullable
    public Pair<Pin, UserId> loadPinAccount(@NotNull final Long pinAccountId) throws ServiceException, SQLException {
        Objects.requireNonNull(pinAccountId, "Cannot load PIN account. pinAccountId is null.");
        return DaoFactory.getDao(PinDao.class).loadWithUserId(pinAccountId, connection);
    }

    /**
     * Loads a PIN account by its name.
     *
     * @param orgId       the org id.
     * @param accountName the PIN account name.
     * @return tuple of PIN and user id, null if not found.
     * @throws ServiceException if error.
     * @throws SQLException     if error.
     */
    @Nullable
    public Pair<Pin, UserId> loadPinAccountByName(@NotNull final Long orgId, @NotNull final String accountName) throws ServiceException, SQLException {
        Objects.requireNonNull(orgId, "Cannot load PIN account. orgId is null.");
        Objects.requireNonNull(accountName, "Cannot load PIN account. accountName is null.");
        // The DAO takes the connection as its first argument here, unlike the other calls in this
        // class.
        final Pin pin = DaoFactory.getDao(PinDao.class).findByAccountName(connection, orgId, accountName);
        // No PIN with this account name in the org gives null, and no user lookup is made.
        if (pin == null) {
            return null;
        }
        // The user id row is read in a second query using the PIN's user id id.
        final UserId userId = DaoFactory.getDao(UserIdDao.class).findById(pin.getUserIdId(), connection);
        return new Pair<>(pin, userId);
    }

    /**
     * Deletes a PIN account. Related entries in the tables will be deleted as well.
     *
     * @param pinAndUserIdTuple the PIN and user id tuple of the PIN account.
     * @throws ServiceException  if error.
     * @throws SQLException      if error.
     * @throws ValidationException if error.
     */
    public void deletePinAccount(@NotNull final Pair<Pin, UserId> pinAndUserIdTuple) throws ServiceException, SQLException, ValidationException {
        Objects.requireNonNull(pinAndUserIdTuple, "Cannot delete PIN account. pinAndUserIdTuple is null.");
        // All six values are pulled out and checked before any delete runs, so a pair missing a
        // PIN id, user id id, org id or account name fails with a NullPointerException and changes
        // nothing.
        final Pin pin = Objects.requireNonNull(pinAndUserIdTuple.getFirst(), "Cannot delete PIN account. pin is null.");
        final UserId userId = Objects.requireNonNull(pinAndUserIdTuple.getSecond(), "Cannot delete PIN account. userId is null.");
        final Long pinId = Objects.requireNonNull(pin.getId(), "Cannot delete PIN account. pin id is null.");
        final Long userIdId = Objects.requireNonNull(userId.getId(), "Cannot delete PIN account. userId id is null.");
        final Long orgId = Objects.requireNonNull(userId.getOrgId(), "Cannot delete PIN account. orgId is null.");
        final String accountName = Objects.requireNonNull(pin.getExtAccountName(), "Cannot delete PIN account. accountName is null.");

        // Rows tied to the PIN id are removed first, then the user's contact data, and the PIN and
        // user id rows come last.
        deletePinErrors(pinId);
        deletePluginRegs(pinId);
        deleteAccessTokens(pinId);
        deleteContactRequests(userIdId, accountName);
        deleteContactDirectories(orgId, userIdId, accountName);
        deleteSecSignIdPinAccount(userIdId, accountName);

        // The cache is keyed by account name and is invalidated only after every delete step has
        // succeeded.
        PinAccountCache.invalidate(accountName);

        Logger.info("Deleted PIN account '" + accountName + '\'');
    }

    private void deletePinErrors(@NotNull final Long pinId) throws SQLException, ServiceException {
        final PinError pinError = new PinError();
        pinError.setPinId(pinId);
        // The filter has only the PIN id set, and the number of deleted rows is just logged, so
        // zero matches is not an error.
        long pinErrorDeleted = DaoFactory.getDao(PinErrorDao.class).delete(pinError, connection);
        Logger.debug("Deletes " + pinErrorDeleted + " entries in PinError to delete PIN account with ID '" + pinId + "'.");
    }

    private void deletePluginRegs(@NotNull final Long pinId) throws SQLException, ServiceException {
        final PluginReg pluginReg = new PluginReg();
        pluginReg.setPinId(pinId);
        long pluginRegDeleted = DaoFactory.getDao(PluginRegDao.class).delete(pluginReg, connection);
        Logger.debug("Deletes " + pluginRegDeleted + " entries in PluginReg to delete PIN account with ID '" + pinId + "'.");
    }

    private void deleteAccessTokens(@NotNull final Long pinId) throws SQLException, ServiceException {
        final AccessToken accessToken = new AccessToken();
        accessToken.setPinId(pinId);
        long accessTokensDeleted = DaoFactory.getDao(AccessTokenDao.class).delete(accessToken, connection);
        Logger.debug("Deletes " + accessTokensDeleted + " entries in AccessToken to delete PIN account with ID '" + pinId + "'.");
    }

    private void deleteContactRequests(@NotNull final Long userIdId, @NotNull final String accountName) throws ServiceException {
        try {
            final long deletedCount = ServiceLocator.getInstance().getContactRequestService().deleteAllContactRequestsOfUser(userIdId);
            // A count of zero is not logged; only actual deletions are reported at info level.
            if (deletedCount > 0) {
                Logger.info("Deleted " + deletedCount + " contact request entries for PIN account '" + accountName + '\'');
            }
        } catch (final WorkflowException ex) {
            // The WorkflowException is wrapped in a ServiceException so that it fits the checked
            // exceptions of deletePinAccount.
            throw new ServiceException("Could not delete contact requests for PIN account '" + accountName + '\'', ex);
        }
    }

    private void deleteContactDirectories(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final String accountName) throws ServiceException {
        try {
            ServiceLocator.getInstance().getContactDirectoryService().deleteAllContactDirectories(orgId, userIdId);
        } catch (final WorkflowException | SecSignException | AccessDeniedException e) {
            throw new ServiceException("Could not delete contact directories for PIN account '" + accountName + '\'', e);
        }
    }

    private void deleteSecSignIdPinAccount(@NotNull final Long userIdId, @NotNull final String accountName) throws SQLException, ServiceException, ValidationException {
        // The PIN row goes before the user id row it refers to.
        final Pin pinFilter = new Pin();
        pinFilter.setUserIdId(userIdId);
        // The PIN filter sets only the user id id, so this removes every PIN row of that user.
        DaoFactory.getDao(PinDao.class).delete(pinFilter, connection);
        final UserId deleteUserId = new UserId();
        deleteUserId.setId(userIdId);
        final long deleted = DaoFactory.getDao(UserIdDao.class).delete(deleteUserId, connection);
        // Exactly one user id row has to be deleted. Zero, or more than one, raises a
        // ServiceException, after the PIN rows and the other related rows have already been
        // deleted.
        if (deleted != 1) {
            throw new ServiceException("Could not delete PIN account '" + accountName + "': " + deleted + " user ids deleted");
        }
    }

}
