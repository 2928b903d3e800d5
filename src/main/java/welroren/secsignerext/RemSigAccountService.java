/*
 * Manages remote signature provider accounts of the caller's org: a list with resolved owner
 * names, details, create or update from request parameters, and delete by a list of ids or by an
 * external or internal user name. Writes go through AccountUrlResolver and are committed
 * explicitly with context.commit. Deletes also remove scheduled identity verifications and evict
 * the org's caches. Holders of the create, update or delete privilege may act on other users'
 * accounts; without it, create and update need the request's user id to be the caller's, and
 * deleting by id needs the stored account's user id to be the caller's. The deletedAccountCount
 * field carries the deletion count into doDelete's response.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.user.bo.ExternalUser;

public class RemSigAccountService extends LoginStepBase {

    /**
     * Set before each delete-by-id request is answered: deleteAccounts sets it to the rows it
     * deleted, and the path without privilege sets it to the number of ids requested.
     */
    private long deletedAccountCount;

    @Override
    protected void doGet(RequestContext context, Connection conn) throws SQLException, ServiceException, WorkflowException {
        if (getPathSegmentCount() == 1) {
            Long accountId = getPathSegmentAsLong(0);

            // Get specific remote signature provider account details
            responseData = getAccountDetails(accountId, context, conn);
        } else if (getPathSegmentCount() == 0) {

            // Get list of remote signature provider accounts
            responseData = getAccountList(context, conn);
        } else {
            throw badRequest();
        }
    }

    @Override
    protected void doPost(RequestContext context, Connection conn) throws WorkflowException, ServiceException, SQLException, ValidationException {

        final AccountUrlResolver writeService = new AccountUrlResolver(context, getDatabase());

        // The account is parsed from the parameters before the branch, so a request whose path is
        // invalid still needs numeric useridid and remsigprovtypeid.
        final RemSigProvAccnt newAccount = readAccountFromRequest();

        final Set<Long> userIdsToNotify = new HashSet<Long>();

        if (getPathSegmentCount() == 1) {

            // Update remote signature provider account details
            final Long accountId = getPathSegmentAsLong(0);

            RemSigProvAccnt accountFromDb = null;
            try {
                // Any lookup failure is only logged and then treated like a missing account,
                // giving 404.
                accountFromDb = writeService.findAccount(accountId, conn);
            } catch (Exception ex) {
                Logger.error(ex);
            }

            if (accountFromDb == null) {
                throw notFound("RemSigProvAccnt", accountId);
            }

            // Without the update permission only the account's own user may update it
            final Long userId = getUserId().getId();
            // Both the stored and the requested user id must be the caller's. For example, caller
            // 7 with stored 7 and requested 7 needs no privilege, while stored 7 and requested 8
            // does, so handing an account to another user requires the privilege.
            final boolean matchesUserId = userId.equals(accountFromDb.getUserId()) && userId.equals(newAccount.getUserId());
            if (!matchesUserId && !hasPermission("welroren.secsignid.rest.v1.RemoteSignatureAccount.updateUserRemoteSignatureAccounts")) {
                throw new WorkflowException("User '" + session.getUsername() + "' is not allowed to create remote signature account.", 403);
            }

            // Reject accounts of another org
            final Long orgId = getOrgId();
            // The org check runs after the permission check, so an account of another org is
            // rejected even for privilege holders.
            if (!orgId.equals(accountFromDb.getOrgId())) {
                throw new WorkflowException("User '" + session.getUsername() + "' is not allowed to delete remote signature account in another org.", 403);
            }

            if (accountFromDb.getUserId() != null) {
                userIdsToNotify.add(accountFromDb.getUserId());
            }

            if (newAccount.getUserId() != null) {
                userIdsToNotify.add(newAccount.getUserId());
            }

            // A non-blank sign-me identity id selects the external update; otherwise the provider
            // username is written through the internal update.
            if (StringUtils.isNotBlank(newAccount.getSignMeIdentityId())) {

                writeService.updateExternal(accountId, newAccount.getSignMeIdentityId(), newAccount.getRemSigProvTypeId(), getOrgId(), conn);
            } else {

                writeService.updateInternal(accountId, newAccount.getRemSigProvUsername(), newAccount.getRemSigProvTypeId(), getOrgId(), conn);
            }

        } else if (getPathSegmentCount() == 0) {

            // Create new remote signature provider account

            // Without the create permission only the account's own user may create it
            if (!getUserId().getId().equals(newAccount.getUserId()) && !hasPermission("welroren.secsignid.rest.v1.RemoteSignatureAccount.createUserRemoteSignatureAccounts")) {
                throw new WorkflowException("User '" + session.getUsername() + "' is not allowed to create remote signature account.", 403);
            }

            if (newAccount.getUserId() != null) {
                userIdsToNotify.add(newAccount.getUserId());
            }

            if (StringUtils.isNotBlank(newAccount.getSignMeIdentityId())) {
                writeService.createExternal(newAccount.getUserId(), newAccount.getSignMeIdentityId(), newAccount.getRemSigProvTypeId(), getOrgId(), conn);
            } else {
                writeService.createInternal(newAccount.getUserId(), newAccount.getRemSigProvUsername(), newAccount.getRemSigProvTypeId(), getOrgId(), conn);
            }

        } else {
            throw badRequest();
        }

        // The commit covers either branch; a request rejected earlier throws before reaching it.
        context.commit(conn);
    }

    @Override
    protected void doDelete(RequestContext context, Connection conn) throws SQLException, ServiceException, WorkflowException {

        // Delete remote signature provider account by external/internal username
        if (getPathSegmentCount() == 2) {

            if (!hasPermission("welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts")) {
                throw new WorkflowException("User '" + session.getUsername() + "' is not allowed to delete remote signature account.", 403);
            }

            final String externalUserName = getParameter("Extern");
            final String internalUserName = getParameter("Intern");

            if (StringUtils.isBlank(externalUserName) && StringUtils.isBlank(internalUserName)) {
                throw missingParam("Extern or Intern");
            }

            final AccountUrlResolver service = new AccountUrlResolver(context, getDatabase());

            if (StringUtils.isNotBlank(externalUserName)) {

                final ExternalUserCounter readService = new ExternalUserCounter(context, getDatabase());
                final ExternalUser externalUser = readService.findByEmail(externalUserName, getOrgId(), conn);

                if (externalUser == null) {
                    throw notFound("ExternalUser", externalUserName);
                }

                // The external user's scheduled verifications are removed by email address before
                // that user's accounts are deleted.
                IdentVerificationScheduler.getInstance().removeForExternalUser(getOrgId(), externalUser.getEmailAddress());

                // Delete the accounts of the external user
                final long deletedAccounts = service.deleteForExternalUser(externalUser.getId(), getOrgId(), conn);

                Logger.info("Deleted " + deletedAccounts + " remote signature provider accounts for external username '" + externalUserName + "'.");
                responseData.put("deletedaccounts", deletedAccounts);

            } else {

                SecSignID secSignIdUser = findSecSignId(internalUserName, false, context, conn);

                if (secSignIdUser == null) {
                    throw notFound("SecSignID", internalUserName);
                }

                // Delete the accounts of the SecSignID
                final long deletedAccounts = service.deleteForInternalUser(secSignIdUser.getId(), getOrgId(), conn);

                Logger.info("Deleted " + deletedAccounts + " remote signature provider accounts for internal username '" + internalUserName + "'.");
                responseData.put("deletedaccounts", deletedAccounts);
            }

            context.commit(conn);
            // The org's caches are evicted only after the commit succeeded.
            CacheManager.getInstance().evictOrgCaches(getOrgId());

        } else if (getPathSegmentCount() == 1) {

            final Long[] accountIds = getIdsFromPath(0).toArray(new Long[0]);

            // With the privilege, all ids are deleted in one statement. Without it, each id goes
            // through deleteAccount's ownership and org checks, and the first id that fails throws
            // before the commit below.
            if (hasPermission("welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts")) {

                deleteAccounts(accountIds, context, conn);

            } else {

                final List<Long> deletedAccountIds = new ArrayList<Long>();
                // Each deleteAccount call either deletes its account or throws, so on success the
                // count equals the number of ids.
                deletedAccountCount = accountIds.length;

                for (Long accountId : accountIds) {

                    final Long userId = deleteAccount(accountId, context, conn);
                    if (userId != null) {
                        deletedAccountIds.add(userId);
                    }
                }
            }

            final long deletedAccounts = deletedAccountCount;

            responseData.put("deletedaccounts", deletedAccounts);

            context.commit(conn);
            CacheManager.getInstance().evictOrgCaches(getOrgId());

        } else {

            throw badRequest();
        }
    }

    /**
     * Loads the org's accounts whose ids are in the list and deletes them with the same criteria.
     * Ids that are unknown or belong to another org are silently skipped. Each deleted account is
     * then removed from the verification scheduler, and its owner is sorted into user or
     * external-user ids. Null is returned for an empty id list or when nothing matches, and the
     * count stays 0 then.
     */
    private final Pair<List<Long>, List<Long>> deleteAccounts(final Long[] accountIds, final RequestContext context, final Connection conn) throws WorkflowException, SQLException {

        deletedAccountCount = 0;

        if (accountIds != null && accountIds.length >= 1) {

            final AccountUrlResolver service = new AccountUrlResolver(context, getDatabase());

            final RemSigProvAccnt criteria = new RemSigProvAccnt();
            criteria.setOrgId(getOrgId());

            try {
                criteria.addCondition("remSigProvAccntId", Entity.IN, Arrays.asList(accountIds));
            } catch (ValidationException ex) {
                throw new WorkflowException("Could not delete the remote signature account", ex);
            }

            final List<RemSigProvAccnt> accountsToDelete = service.findByExample(criteria, conn);

            // Example: ids [3, 9] where only 3 belongs to this org delete one row, so the count is
            // 1; if neither matches, nothing is deleted.
            if (accountsToDelete.isEmpty()) {
                return null;
            }

            // Remove from database
            try {
                final long deleted = service.delete(criteria, conn);
                deletedAccountCount = deleted;
                Logger.info("Deleted " + deleted + " entries in RemSigProvAccnt.");

            } catch (ServiceException | SQLException ex) {
                throw new WorkflowException("Could not delete the remote signature account", ex);
            }

            final List<Long> userIdsToNotify = new ArrayList<Long>();
            final List<Long> externalUserIdsToNotify = new ArrayList<Long>();

            for (RemSigProvAccnt account : accountsToDelete) {

                // An account with both ids set is listed only under its user id.
                if (account.getUserId() != null) {
                    userIdsToNotify.add(account.getUserId());
                } else if (account.getExternalUserId() != null) {
                    externalUserIdsToNotify.add(account.getExternalUserId());
                }

                unregisterAccount(account.getPrimaryKey());
            }

            return new Pair<>(userIdsToNotify, externalUserIdsToNotify);
        }

        return null;
    }

    /**
     * Deletes one account after the same ownership and org checks as an update, and returns the
     * owner's user id, which is null for accounts of external users.
     */
    private final Long deleteAccount(final Long accountId, final RequestContext context, final Connection conn) throws WorkflowException {

        RemSigProvAccnt accountFromDb = null;
        try {
            accountFromDb = DaoFactory.getDao(AccountUrlResolver.class).findAccount(accountId, conn);
        } catch (ServiceException | SQLException ex) {
            Logger.error(ex);
        }

        if (accountFromDb == null) {
            throw notFound("RemSigProvAccnt", accountId);
        }

        final Long userId = getUserId().getId();

        // Without the delete permission only the account's own user may delete it
        if (!userId.equals(accountFromDb.getUserId()) && !hasPermission("welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts")) {
            throw new WorkflowException("User '" + session.getUsername() + "' is not allowed to delete remote signature account.", 403);
        }

        // Reject accounts of another org
        final Long orgId = getOrgId();
        if (!orgId.equals(accountFromDb.getOrgId())) {
            throw new WorkflowException("User '" + session.getUsername() + "' is not allowed to  delete remote signature account in another org.", 403);
        }

        // The account's scheduled verifications are removed before its row is deleted.
        unregisterAccount(accountId);

        try {
            DaoFactory.getDao(AccountUrlResolver.class).delete(accountFromDb, conn);
        } catch (ServiceException | SQLException ex) {
            throw new WorkflowException("Could not delete the remote signature account", ex);
        }

        return accountFromDb.getUserId();
    }

    private final void unregisterAccount(final Long accountId) throws WorkflowException {

        IdentVerificationScheduler.getInstance().removeForAccount(accountId, getOrgId());
    }

    /**
     * Requires the details privilege; the lookup passes the caller's org id along with the account
     * id.
     */
    private final Map<String, Object> getAccountDetails(final Long accountId, final RequestContext context, final Connection conn) throws WorkflowException, ServiceException, SQLException {

        final String privilege = "welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountDetails";
        if (!hasPermission(privilege)) {
            throw new WorkflowException("User '" + session.getUsername() + "' is not allowed to get details of a remote signature account.", 403);
        }

        if (accountId == null) {
            throw missingParam("Remote Signature Provider Account ID");
        }

        final Long accountIdLong = getPathSegmentAsLong(0);

        final AccountUrlResolver readService = DaoFactory.getDao(AccountUrlResolver.class);

        final RemSigProvAccnt account = readService.findAccount(accountIdLong, getOrgId(), conn);

        return AccountUrlResolver.toMap(account);
    }

    /**
     * Returns every account of the org, keyed by primary key as a string, with owner names
     * resolved. External users and SecSignIDs are each fetched in one batch query for all the
     * collected ids, not once per account. An org without accounts returns an empty map before any
     * user lookup.
     */
    private final Map<String, Object> getAccountList(final RequestContext context, final Connection conn) throws WorkflowException, ServiceException, SQLException {

        final String privilege = "welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountsList";
        if (!hasPermission(privilege)) {
            throw new WorkflowException("User '" + session.getUsername() + "' is not allowed to get list of a remote signature accounts.", 403);
        }

        final Map<String, Object> resultMap = new HashMap<String, Object>();

        final AccountUrlResolver readService = new AccountUrlResolver(context, getDatabase());

        final List<RemSigProvAccnt> accounts = readService.getAccounts(getOrgId(), conn);
        if (accounts.isEmpty()) {
            return resultMap;
        }

        // Find externalUsers
        final Set<Long> externalUserIds = accounts.stream().map(RemSigProvAccnt::getExternalUserId).filter(Objects::nonNull).collect(Collectors.toSet());
        final ExternalUserCounter userReadService = new ExternalUserCounter(context, getDatabase());
        final List<ExternalUser> externalUsers = userReadService.findUsers(externalUserIds, getOrgId(), conn);

        // Create a map with external users
        final Map<Long, ExternalUser> externalUserIdMap = externalUsers.stream().collect(Collectors.toMap(ExternalUser::getId, Function.identity()));

        final Set<Long> secSignIdIds = accounts.stream().map(RemSigProvAccnt::getUserId).filter(Objects::nonNull).collect(Collectors.toSet());

        // Find SecSignId users by SecSignId id's
        final SecSignIdLookup secSignIdReadService = new SecSignIdLookup(context, getDatabase());
        final List<SecSignID> secSignIdUsers = secSignIdReadService.findByUserIdIds(new ArrayList<>(secSignIdIds), true, conn);

        final Map<Long, SecSignID> secSignIdUserIdMap;
        if (!secSignIdUsers.isEmpty()) {
            // The map is keyed by the SecSignID's user id, which is the value that accounts store
            // in their user id.
            secSignIdUserIdMap = secSignIdUsers.stream().collect(Collectors.toMap(SecSignID::getUserIdId, Function.identity()));
        } else {
            secSignIdUserIdMap = new HashMap<>();
        }

        for (RemSigProvAccnt remoteSigProvAccount : accounts) {

            Map<String, Object> remoteSigProvAccountMap = toAccountMap(remoteSigProvAccount, secSignIdUserIdMap, externalUserIdMap);

            resultMap.put(remoteSigProvAccount.getPrimaryKey().toString(), remoteSigProvAccountMap);
        }

        return resultMap;
    }

    /**
     * Both name keys are always present, set to null first. The external user id is checked before
     * the user id. An external user shows its email, or the SHA-256 of the email when no address
     * is stored. An owner missing from the lookup maps leaves the name null.
     */
    private final static Map<String, Object> toAccountMap(final RemSigProvAccnt accountFromDb, final Map<Long, SecSignID> identifierIdMap, final Map<Long, ExternalUser> externalUserIdMap) {

        final Map<String, Object> remoteSigProvAccountMap = AccountUrlResolver.toMap(accountFromDb);

        // Additional fields for the remote signature provider and the account's user
        remoteSigProvAccountMap.put("remsigprovidername", RemSigProvTypeRepository.getProviderName(accountFromDb.getRemSigProvTypeId()));

        remoteSigProvAccountMap.put("externalusername", null);
        remoteSigProvAccountMap.put("secsignidusername", null);

        // if external user id is present
        if (accountFromDb.getExternalUserId() != null) {

            final ExternalUser externalUser = externalUserIdMap.get(accountFromDb.getExternalUserId());
            if (externalUser != null) {

                if (externalUser.getEmailAddress() != null) {
                    remoteSigProvAccountMap.put("externalusername", externalUser.getEmailAddress());
                } else {
                    remoteSigProvAccountMap.put("externalusername", externalUser.getEmailAddressSha256());
                }
            }
        } else if (accountFromDb.getUserId() != null) {

            final SecSignID secSignIdUser = identifierIdMap.get(accountFromDb.getUserId());
            if (secSignIdUser != null) {
                remoteSigProvAccountMap.put("secsignidusername", secSignIdUser.getSecSignId());
            }
        }

        return remoteSigProvAccountMap;
    }

    private final RemSigProvAccnt readAccountFromRequest() {

        final RemSigProvAccnt account = new RemSigProvAccnt();
        // The org always comes from the caller's session, never from the request.
        account.setOrgId(getOrgId());

        // Account data
        // Id of user that owns the account.
        account.setUserId(Long.valueOf(getParameter("useridid")));
        account.setRemSigProvTypeId(Long.valueOf(getParameter("remsigprovtypeid")));
        account.setRemSigProvUsername(getParameter("remsigprovusername"));
        account.setSignMeIdentityId(getParameter("signmeidentityid"));

        return account;
    }

    @Override
    public Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    public StringBuilder render() {

        // Requests with path segments render no HTML; only the list gets a view.
        if (hasPathSegments()) {
            return null;
        }

        return renderList(responseData, "remsigaccounts", true);
    }
}
