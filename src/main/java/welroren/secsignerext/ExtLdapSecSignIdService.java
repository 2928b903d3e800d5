/*
 * Resolves and provisions users against external LDAP directories for the ID server. On login it
 * looks up an existing SecSign ID and refreshes its profile from LDAP; if none exists, it creates
 * one, adds it to the directory's automatic groups, activates its status and reads it back. Other
 * entry points map an email address to exactly one user ID, find the first directory that knows an
 * address, filter external groups by mapping, and check group membership, where authorize caches
 * each per-group answer for two minutes. All database calls share the injected connection, and
 * most DAOs are created per call from the injected context.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtLdapAutoGroup;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.UsrGrpExtGrpMap;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ExtLdapSecSignIdService implements UserLookupService {
    @Injected
    private RequestContext context;
    @Injected
    private Connection connection;
    @Injected
    private SecSignIdService2 secSignIdBL;

    @Nullable
    @Override
    public UserId findUserId(Long orgId, String addr) throws ServiceException {
        // Exactly one match is returned. No match gives null, and several matches throw instead of
        // picking one, so an address shared by two users is never resolved silently.
        List<UserId> ids = findUserIdsByEmail(orgId, addr);
        if (ids.size() == 1) {
            return ids.get(0);
        } else if (ids.size() > 1) {
            throw new ServiceException("Found more than one user for email address: " + addr + " in org: " + orgId);
        } else {
            return null;
        }
    }

    final List<UserId> findUserIdsByEmail(Long orgId, String addr) throws ServiceException {
        return new UserIdDao(context, null).findUserIdsByEmail(addr, orgId, connection);
    }

    @Override
    public SecSignID getSecSignId(LdapAccount secSignExtLdapDataSource, Long orgId, String loginName) throws ServiceException {
        // The login name becomes the new ID's name, so an empty one is rejected before any lookup
        // or creation.
        if (StringUtils.isEmpty(loginName)) {
            throw new ServiceException("Cannot create user from LDAP with empty email address.");
        }

        SecSignID secSignID = null;

        // A failed lookup is logged and ends the method, so it never counts as not found.
        try {
            // The first lookup passes false for asDashboardUser, while both lookups after creation
            // pass true.
            secSignID = findSecSignId(loginName, orgId, false);
        } catch (Exception e) {
            Logger.error(e);
            throw new ServiceException("Could not look up SecSign ID '" + loginName + "'.", e);
        }

        try {
            // The profile is built before the existence check, so the update path and the create
            // path both use the same LDAP-derived data.
            IdProfile oDomainHashSecSignIdProfile = createIdProfileFromLdap(secSignExtLdapDataSource, loginName);

            // An existing ID only gets its profile data overwritten; its groups and status are
            // left unchanged.
            if (secSignID != null) {
                updateProfileData(secSignID, oDomainHashSecSignIdProfile);
                return secSignID;
            }

            Logger.info("A SecSign ID does not exists for username/ldap user '" + loginName + "'. Creating a new SecSign ID with that username.");

            boolean hasTrialAccount = false;
            boolean useTrialLicence = true;
            // The audit label is the directory name followed by its host in parentheses, for
            // example "corp (dir1)".
            AuditEntry auditEntry = new AuditEntry(3, secSignExtLdapDataSource.getName() + " (" + secSignExtLdapDataSource.getHost() + ')');
            getBusinessContext().createSecSignId(loginName, null, orgId, oDomainHashSecSignIdProfile, useTrialLicence, null, hasTrialAccount, null, null, auditEntry, connection);

            // get the just created SecSignID
            SecSignID createdSecSignID = findSecSignId(loginName, orgId, true);
            // A null here means the ID just created could not be read back, which is reported as
            // an error rather than returned as null.
            if (createdSecSignID != null) {

                // Group assignment and activation run only on the create path, in this order,
                // before the final read.
                updateAutoGroups(secSignExtLdapDataSource, orgId, createdSecSignID.getSecSignId());

                activateUserStatus(createdSecSignID, "LDAP Service/Create User");

                // The ID is read a third time so the caller gets the status written by
                // activateUserStatus, not the stale copy.
                return findSecSignId(loginName, orgId, true); // return the updated SecSignID (changed user status)
            } else {
                throw new ServiceException("Created SecSign ID " + loginName + " could not be found in database.");
            }
        } catch (Exception e) {
            Logger.error("Could not create new SecSign ID '" + loginName + "'.");
            throw new ServiceException("Could not create new SecSignId", e);
        }
    }

    @Nullable
    final SecSignID findSecSignId(String loginName, Long orgId, boolean asDashboardUser) throws WorkflowException {
        return secSignIdBL.findSecSignId(loginName, orgId, asDashboardUser);
    }

    /**
     * Collects the names of all auto groups configured for this directory and org, then assigns
     * them to the user in a single call.
     */
    public void updateAutoGroups(LdapAccount secSignExtLdapDataSource, Long orgId, String secSignId) throws ServiceException {
        // insert the user into all automatically assigned groups of the LDAP directory
        try {
            List<ExtLdapAutoGroup> autoGroups = new ExtLdapAutoGroupSqlDao(this.context, null).findAutoGroups(secSignExtLdapDataSource.getId(), orgId, connection);

            // Every slot gets filled, because an "Anonymous" group throws instead of being
            // skipped.
            String[] autoGroupNames = new String[autoGroups.size()];

            int i = 0;
            for (ExtLdapAutoGroup curAutoGroup : autoGroups) {
                GenericUserGroup curGenericUserGroup = new GenericUserGroupDao(this.context, null).findById(curAutoGroup.getGenericUserGroupID(), connection);

                // The name is compared case-insensitively, and one such group aborts the whole
                // update before any assignment is made.
                if (!curGenericUserGroup.getName().equalsIgnoreCase("Anonymous")) {
                    autoGroupNames[i++] = curGenericUserGroup.getName();
                } else {
                    throw new ServiceException("Cannot update users of usergroup 'Anonymous' since this group represents users that are anonymous.");
                }
            }

            // The user's numeric ID is looked up by SecSign ID name because the assignment works
            // on that ID, not on the name.
            long pUserId = new SecSignIdLookup(this.context, null).findByName(secSignId, orgId, connection).getUserIdId();
            UserGroupAssignment autoGroupUpdate = new UserGroupAssignment();
            autoGroupUpdate.setUserIdId(pUserId);
            autoGroupUpdate.setGroupNames(autoGroupNames);
            autoGroupUpdate.setOrgId(orgId);
            new UserGroupMemberDao(this.context, null).assignGroups(connection, autoGroupUpdate);
        } catch (Exception e) {
            throw new ServiceException("Error updating auto groups for external LDAP Directory " + secSignExtLdapDataSource.getId(), e);
        }
    }

    public IdProfile createIdProfileFromLdap(LdapAccount secSignExtLdapDataSource, String loginName) throws ServiceException {
        IdProfile oDomainHashSecSignIdProfile = null;
        // Profile data is fetched from LDAP only when use case 5 is enabled for the directory's
        // ID; otherwise an empty profile is used.
        if (this.isOrgFlagEnabled(secSignExtLdapDataSource.getId(), 5)) {
            Logger.info("Get IDProfile for new SecSign ID '" + loginName + "' with data from LDAP.");
            // only users in the required LDAP user groups get their profile data from LDAP
            boolean isTrialAllowed = checkPassword(secSignExtLdapDataSource, loginName, null, secSignExtLdapDataSource.getRequiredGroups());

            if (isTrialAllowed) {
                // The directory may not know the user, in which case the empty profile below is
                // used.
                ActiveDirectoryUserProfile adUserProfile = secSignExtLdapDataSource.findProfile(loginName, connection);
                if (adUserProfile != null) {
                    oDomainHashSecSignIdProfile = adUserProfile.getIdProfile();
                }
            } else {
                Logger.info("User is not allow to get profile data as the user is not in the required ldap user group " + Arrays.toString(secSignExtLdapDataSource.getRequiredGroups()));
            }
        }
        // Whatever the source, the returned profile is never null and always carries the
        // directory's ID.
        if (oDomainHashSecSignIdProfile == null) {
            oDomainHashSecSignIdProfile = new IdProfile();
        }
        oDomainHashSecSignIdProfile.setExtLdapDirId(secSignExtLdapDataSource.getId());
        return oDomainHashSecSignIdProfile;
    }

    @SuppressWarnings("SameParameterValue")
    final boolean isOrgFlagEnabled(Long orgId, int flag) throws ServiceException {
        return new ExtLdapUseCaseSqlDao(this.context, null).isUseCaseEnabled(orgId, flag, this.connection);
    }

    @Override
    public boolean checkPassword(LdapAccount secSignExtLdapDataSource, String loginName, @Nullable String pwd, String[] neededUserGroups) throws ServiceException {
        // A null or empty group list means no restriction, so true is returned without contacting
        // the LDAP server.
        if (neededUserGroups == null || neededUserGroups.length < 1) {
            return true;
        }
        try {
            return secSignExtLdapDataSource.isMemberOfGroups(loginName, pwd, neededUserGroups);
        } catch (Exception e) {
            throw new ServiceException("Could not check at the LDAP server whether '" + loginName + "' is member of the required user groups: " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("SameParameterValue")
    public void activateUserStatus(SecSignID userId, String message) throws ServiceException {
        try {
            UserStatusDao2 userStatusDao = new UserStatusDao2(this.context, null);
            UserStatus oDomainHashUserStatus = userStatusDao.findCurrentStatus(this.connection, userId.getUserIdId());
            // A status is written only when the current one is not already active, so repeated
            // calls add no extra status entries.
            if (oDomainHashUserStatus.getUserStatusTypeId().intValue() != EmailValidator.STATUS_ACTIVE) {
                userStatusDao.setUserStatus(userId.getUserIdId(), EmailValidator.STATUS_ACTIVE, message, userId.getUserIdId(), this.connection);
            }
            oDomainHashUserStatus.setUserStatusTypeId(1L);
        } catch (Exception e) {
            throw new ServiceException("Cannot get userstatus of SecSignID '" + userId.getSecSignId() + "': " + e.getMessage(), e);
        }
    }

    public void updateProfileData(SecSignID user, IdProfile partialIDProfile) throws SQLException, ServiceException, ValidationException {
        getBusinessContext().updateAccount(user, null, null, null, null, "SecSignID LDAP Service - Update Profile Data", partialIDProfile, true, false, null, connection);
    }

    @Override
    public LdapAccount findUser(String addr, Long orgId) throws ServiceException, SQLException {
        // Only directories for use case 5 are searched, in the order returned. The first one whose
        // lookup attribute matches the address wins, and null means no directory knows it or none
        // is configured.
        List<LdapAccount> orgLdapDirs = new ExtLdapDirSqlDao(this.context, null).findDirectories(5, orgId, connection);
        if (orgLdapDirs != null && !orgLdapDirs.isEmpty()) {
            for (LdapAccount dataSource : orgLdapDirs) {
                boolean isRecipientKnownByDirectory = dataSource.findProfileByAttribute(dataSource.getLookupAttribute(), addr, connection) != null;
                if (isRecipientKnownByDirectory) {
                    Logger.debug("EmailBL: A user with mail address: '" + addr + "' was found in at least one of the active user directories.");
                    return dataSource;
                }
            }
        }
        return null;
    }

    @Override
    public List<ExtUserGroup> getUserGroups(Long orgId, LdapAccount ldapDs, String userName) throws ServiceException, SQLException {
        // With no external groups for the org, an empty list is returned before the group lookup,
        // so the missing-group error can occur only when external groups exist.
        List<ExtUserGroup> extGroups = new ExtUserGroupProviderDao(this.context, null).findByOrgId(orgId, connection);

        if (extGroups.isEmpty()) {
            return Collections.emptyList();
        }

        UserGroupDao userGroupDao = new UserGroupDao(this.context, null);
        // The userName argument is looked up as a user group name, not as a user.
        UserGroup group = userGroupDao.getByName(userName, orgId, connection);

        if (null == group) {
            throw new ServiceException("Could not find " + userName + " in GenericUserGroups");
        }

        UsrGrpExtGrpMap mapping = new UsrGrpExtGrpMap();
        mapping.setUserGroupId(group.getId());
        List<UsrGrpExtGrpMap> mappings = new GroupMemberService(this.context, null).findByExample(mapping, connection);
        // Removes from the DAO's list every external group that no mapping of this user group
        // points to. For example, with external groups 7 and 9 and a single mapping to 9, only
        // group 9 is returned.
        extGroups.removeIf(g -> mappings.stream().noneMatch(m -> m.getExtUserGroupId().equals(g.getExtGroupId())));
        return extGroups;
    }

    @Override
    public boolean checkRole(Long orgId, int accessKeyRoleId) throws ServiceException {
        // The role ID is used directly as the use case number, through the DAO from DaoFactory
        // rather than a new instance.
        return DaoFactory.getDao(ExtLdapUseCaseSqlDao.class).isUseCaseEnabled(orgId, accessKeyRoleId, this.connection);
    }

    final EmailValidator getBusinessContext() {
        // A new instance is built on each call, bound to this request's context.
        return new EmailValidator(this.context);
    }

    @Override
    public boolean authorize(@NotNull String loginName, LdapAccount ldapDs, String[] neededUserGroups, @NotNull ServerConfig serverConfig) {
        if (ldapDs == null) {
            Logger.debug("No ldap connector is giving. Assume that the user 'is not in group' (group names: " + Arrays.toString(neededUserGroups));
            return false;
        }
        if (neededUserGroups != null && neededUserGroups.length >= 1) {
            Cache<String, Boolean> cache = CacheManager.getInstance().getCache(UserLookupService.class, serverConfig, String.class, Boolean.class);

            // Membership answers are cached for 2 minutes, which is 120000 milliseconds.
            long userIsMemberCacheTimeout = 1000 * 60 * 2; //2 min
            boolean isUserInLdapUserGroup = false;
            for (String requiredGroup : neededUserGroups) {
                // The key holds the login name, the group and the LDAP host, so the same group on
                // another server is cached separately.
                String investigatedGroupCacheKey = TypedCache.buildKey(new Object[]{
                        "userIsInLdapUserGroup",
                        loginName,
                        requiredGroup,
                        ldapDs.getHost()});
                if (cache.containsKey(investigatedGroupCacheKey)) {
                    isUserInLdapUserGroup = cache.get(investigatedGroupCacheKey);
                } else {
                    Logger.debug("Will check if the session's user '" + loginName + "' is member of the group '" + requiredGroup + "' at the LDAP server " + ldapDs.getHost());
                    try {
                        isUserInLdapUserGroup = ldapDs.isMemberOfGroups(loginName, null, new String[] {requiredGroup});
                    } catch (ServiceException e) {
                        // Error code 32 is handled as the user being unknown to the server. False
                        // is cached for every required group, and the method returns at once
                        // without checking the remaining groups.
                        if (e.getErrorCode() == 32) {
                            Logger.debug("Could not check if the session's SecSign ID '" + loginName + "' is member of the group '" + requiredGroup + "' at the LDAP server because user could not be found at LDAP server '"
                                    + ldapDs.getHost() + "'.");
                            // user not found at the LDAP server -> cache false for all groups
                            for (String group : neededUserGroups) {
                                String newCacheKey = TypedCache.buildKey(new Object[]{
                                        "userIsInLdapUserGroup",
                                        loginName,
                                        group,
                                        ldapDs.getHost()});
                                cache.put(newCacheKey, Boolean.FALSE, userIsMemberCacheTimeout);
                            }
                            return false;
                        }
                        Logger.error(e, "Could not check if the session's SecSign ID '" + loginName + "' is member of the group '" + requiredGroup + "' at the LDAP server '" + ldapDs.getHost() + "'");
                        // Other ServiceExceptions are not cached, and the loop moves to the next
                        // group.
                        continue;
                    } catch (Exception e) {
                        // Other failures are logged but not cached, and the loop goes on with the next group.
                        Logger.error(e, "Could not check if the session's SecSign ID '" + loginName + "' is member of the group '" + requiredGroup + "' at the LDAP server '" + ldapDs.getHost() + "'");
                        continue;
                    }
                    Logger.debug("User '" + loginName + "' is " + (isUserInLdapUserGroup ? "" : "not ") + "member of ldap usergroup '" + requiredGroup + "'.");
                    // Cache the result
                    cache.put(investigatedGroupCacheKey, isUserInLdapUserGroup, userIsMemberCacheTimeout);
                }
                // Reaching this point with true ends the loop, so any later group is never
                // queried.
                if (isUserInLdapUserGroup) {
                    return isUserInLdapUserGroup;
                }
            }
            // The value can only be false here, because true returns inside the loop; if every
            // check failed, the result is false as well.
            return isUserInLdapUserGroup;
        }
        Logger.debug("No ldap usergroup names are giving. Assume that the user 'is in group'");
        return true;
    }
}
