/*
 * Manages organizations and their setup on one request-scoped JDBC connection: it reads an org
 * together with sign-up items taken from its first sign-up configuration, creates or updates an
 * org after short-name checks, and inserts OrgConfig and OrgRestriction rows. resetOrgData
 * refreshes the localizer, optionally copies and marks inherited IdP configs from an admin org,
 * then clears the caches that hold org data. createFirstAdminUser runs a fixed sequence for a new
 * org's first user: create the SecSign ID, add group memberships, set the password login type and
 * a generated password, create an OTP token, send the onboarding email, and finally activate the
 * user.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Org;
import welroren.bo.OrgConfig;
import welroren.bo.OrgRestriction;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

/**
 * Provides the functionality to create or reset orgs.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class OrgService {

    @Injected
    private RequestContext requestContext;

    /**
     * Every DAO and helper call in this class that takes a connection is given this one injected
     * connection.
     */
    @Injected
    private Connection connection;

    /**
     * Used only by updateIdpConfigs, to copy inherit configs to the tenant, read them back and
     * store the changed list.
     */
    @Injected
    private OrgInheritConfigService settingsService;

    /**
     * Used only to reload the SecSign ID by user name and org right after createFirstAdminUser
     * creates it, so its user id id and ID server URL are available for the later steps.
     */
    @Injected
    private SecSignIdService2 secSignIdService;

    /**
     * Used only by resetOrgData, which checks the org's default tools on the database near the end
     * of the reset.
     */
    @Injected
    private ToolService toolService;

    /**
     * @return the org with its sign-up items: one item for the user name per value name that the
     *         org's first sign-up configuration uses for the user name
     */
    @NotNull
    public Org getOrg(@NotNull final Long orgId) throws SQLException, ServiceException, WorkflowException {
        final Org org = DaoFactory.getDao(OrgManager.class).getOrg(orgId, connection);
        final List<SignUpConf> configs = ServiceLocator.getInstance().getOrgConfigService()
                .listConfigsByPattern(orgId, ConfigType.SIGNUP_CONFIG, new SignUpConf(), connection);
        // Only the first sign-up configuration is used. With no configurations names stays null
        // and the loop below runs over an empty array, so the org gets an empty item list.
        final String[] names = configs.isEmpty() ? null : configs.get(0).getValueNamesOfSignUpItemsForUsername();
        final List<SignUpItem> items = new ArrayList<>();
        for (final String name : names == null ? new String[0] : names) {
            final SignUpItem item = new SignUpItem();
            // Each value name is trimmed, so the names " email " and "phone" give two items with
            // the column names "email" and "phone", both marked as user name items.
            item.setColumnName(name.trim());
            item.setForUserName(Boolean.TRUE);
            items.add(item);
        }
        // The sign-up items are built here from the configuration, overwriting whatever the loaded
        // org held before being returned.
        org.setSignUpItems(items);
        return org;
    }

    @NotNull
    public Org createOrUpdateOrg(
            @Nullable final Long orgId,
            @NotNull final String orgShortName,
            @Nullable final String shortDescription,
            @Nullable final String longDescription,
            @Nullable final Long parentOrgId) throws WorkflowException, SQLException, ServiceException {


        // A null short name fails with a NullPointerException before any validation; the empty and
        // digits-only checks below answer with status 400 instead.
        Objects.requireNonNull(orgShortName, "Can't create or update org because the shortname is null");

        if (StringUtils.isEmpty(orgShortName)) {
            throw new WorkflowException("Cannot create organization from request data. Org short name is empty.", 400);
        }

        // A short name made only of digits is refused, so "12345" fails with 400 while "org1"
        // passes on to the uniqueness checks.
        if (StringUtils.isNumeric(orgShortName)) {
            throw new WorkflowException("Cannot create organization from request data. Org short name contains only digits. "
                    + "An org short name must have at least one letter character.", 400);
        }

        // An existing org with the same short name is only allowed if it is the org being updated
        if (orgId != null) {
            // On update, a different org holding this short name gives 409; finding the same org,
            // or none at all, lets the update go on, so an org may keep its own name.
            final Org accountOrg = DaoFactory.getDao(OrgManager.class).findOrgByShortName(orgShortName, connection);
            if (accountOrg != null) {
                if (!orgId.equals(accountOrg.getId())) {
                    throw new WorkflowException("Another organization (OrgId " + accountOrg.getId() + ") with that name already exists", 409);
                }
            }
        }
        // On create, any existing use of the short name gives 409.
        if (orgId == null && DaoFactory.getDao(OrgManager.class).existsShortName(orgShortName, connection)) {
                throw new WorkflowException("An organization with that short name already exists", 409);
        }

        final Org org = new Org();
        org.setShortName(orgShortName);
        org.setShortDescription(shortDescription);
        org.setLongDescription(longDescription);
        org.setParentOrgId(parentOrgId);
        if (orgId == null) {
            try {
                // Creation passes a null UserId. Any SQLException, ServiceException or
                // ValidationException is turned into a 400 carrying the cause's message.
                DaoFactory.getDao(OrgManager.class).createOrg(org, (UserId) null, connection);
            } catch (final SQLException | ServiceException | ValidationException e) {
                throw new WorkflowException("Organization could not be created: " + e.getMessage(), 400, e);
            }
        } else {
            // oldOrg carries only the id and is passed as the second argument, next to the org
            // holding the new values.
            final Org oldOrg = new Org();
            oldOrg.setId(orgId);
            try {
                // Only a ValidationException is mapped here, to 500. SQLException and
                // ServiceException from the update propagate to the caller unchanged.
                DaoFactory.getDao(OrgManager.class).update(org, oldOrg, connection);
            } catch (ValidationException e) {
                throw new WorkflowException("Cannot update organization with ID '" + orgId + "'.", 500, e);
            }
            // The returned org has the given id set only after the update has succeeded.
            org.setId(orgId);
        }
        return org;
    }

    @NotNull
    public OrgConfig createOrgConfig(@NotNull final Long orgId, @NotNull final String baseUrl) throws WorkflowException {
        // This overload passes null for the unique-ids flag, which insertOrgConfig stores on the
        // config as given.
        return insertOrgConfig(orgId, baseUrl, null);
    }

    @NotNull
    public OrgConfig createOrgConfig(@NotNull final Long orgId, @NotNull final String baseUrl, @NotNull final Boolean unqIdsOrgTenants) throws WorkflowException {
        // Unlike the two-argument overload, this one refuses a null flag before anything is
        // inserted.
        Objects.requireNonNull(unqIdsOrgTenants, "Can't create or update org config because unqidsorgtenants is null");

        return insertOrgConfig(orgId, baseUrl, unqIdsOrgTenants);
    }

    @NotNull
    private final OrgConfig insertOrgConfig(@NotNull final Long orgId, @NotNull final String baseUrl, @Nullable final Boolean unqIdsOrgTenants) throws WorkflowException {
        Objects.requireNonNull(orgId, "Can't create or update org config because orgid is null");
        Objects.requireNonNull(baseUrl, "Can't create or update org config because orgid is null");

        if (!baseUrl.startsWith("https://")) {
            throw new WorkflowException("Cannot create organization from request data. Base URL must start with 'https://'.", 400);
        }

        final OrgConfig orgConfig = new OrgConfig();
        orgConfig.setOrgId(orgId);
        orgConfig.setBaseUrl(baseUrl);
        orgConfig.setUniqueIdsOrgTenants(unqIdsOrgTenants);

        try {
            DaoFactory.getDao(UrlUtils.class).insert(orgConfig, connection);
        } catch (final SQLException | ValidationException | ServiceException e) {
            // The error is logged here and then rethrown as a 500 whose message includes the
            // cause's text.
            Logger.error(e);
            throw new WorkflowException("Cannot insert OrgConfig with OrgId '" + orgId + "': " + e, 500, e);
        }
        return orgConfig;
    }

    @NotNull
    public OrgRestriction createOrgRestriction(@NotNull final Long orgId, @Nullable final Long maxSecSignUsers) throws WorkflowException {

        Objects.requireNonNull(orgId, "Can't create org restriction as the orgid is null");

        final OrgRestriction newOrgRestriction = new OrgRestriction();
        newOrgRestriction.setOrgId(orgId);
        newOrgRestriction.setMaxSecSignUsers(maxSecSignUsers);
        // When no user limit is given, the maxSecSignUsers column name is passed to setNullColumns
        // on the restriction before it is inserted.
        if (maxSecSignUsers == null)
            newOrgRestriction.setNullColumns("maxSecSignUsers");

        try {
            DaoFactory.getDao(TenantIdBl.class).insert(newOrgRestriction, connection);
        } catch (SQLException | ValidationException | ServiceException e) {
            // Any SQL, validation or service failure of the insert is wrapped in a
            // WorkflowException that carries the cause.
            throw new WorkflowException("Cannot insert OrgRestriction with OrgId '" + orgId, e);
        }
        return newOrgRestriction;
    }

    /**
     * Resets cached and stored data of one org. IdP configs are updated only when tenantOrgId is
     * given. OrgTenantHelper is reloaded last, after every reset step has run.
     * The reset steps are the org's group visibility caches, all base URLs, its schedules, its org caches, the setting caches and the cached data of all orgs.
     */
    public void resetOrgData(@NotNull final Long orgId, @Nullable final Long tenantOrgId, @Nullable final Boolean samlIdServer, @Nullable final Boolean oidcIdServer) throws SQLException, ServiceException, WorkflowException {
        // The localizer is refreshed first, before any IdP config copy and before the caches below
        // are cleared.
        LocalizerFactory.refresh(orgId, connection);
        if (tenantOrgId != null) {
            // IdP configs are touched only when a tenant org id is given; it is passed as the
            // admin org whose configs are copied to orgId.
            updateIdpConfigs(orgId, tenantOrgId, samlIdServer, oidcIdServer);
        }

        UserGroupVisibilityService.invalidateOrgCaches(orgId);

        UrlUtils.clearBaseUrls(requestContext, connection);
        ScheduledOrgTask.resetOrg(orgId, requestContext, connection);
        CacheManager.getInstance().evictOrgCaches(orgId);
        OrgConfigService.clearCaches();
        DefaultEMailProvider.checkDefaultEMailPatternsForOrg(orgId, connection);
        // The request context is refreshed after the org, config and base URL caches are cleared,
        // and before the default tools are checked.
        requestContext.refresh();
        toolService.checkAllDefaultToolsOnDatabase(orgId);

        OrgTenantHelper.clearCaches();
    }

    @NotNull
    public SecSignID createFirstAdminUser(@NotNull final Long parentOrgId, @NotNull final Long newOrgId, @NotNull final String secsignidUserName, @NotNull final String email, @Nullable final String firstName,
                                          @Nullable final String lastName, @NotNull final Long createdByUserId, @NotNull final AuditEntry userAuditEntry, @Nullable final Boolean samlIdServer, @Nullable Boolean oidcIdServer,
                                          boolean tenantaAdmin) throws WorkflowException, SQLException, ServiceException {

        // Six parameters must be non-null; firstName, lastName and both ID server flags may be
        // null.
        Objects.requireNonNull(parentOrgId, "Can't create first user of an org because is parentOrgId null");
        Objects.requireNonNull(newOrgId, "Can't create first user of an org because is idOfNewOrg null");
        Objects.requireNonNull(secsignidUserName, "Can't create first user of an org because is secSignIdUserName null");
        Objects.requireNonNull(email, "Can't create first user of an org because is email null");
        Objects.requireNonNull(createdByUserId, "Can't create first user of an org because is createdByUser null");
        Objects.requireNonNull(userAuditEntry, "Can't create first user of an org because is userOrigin null");
        IdProfile idProfile = new IdProfile();
        idProfile.setFirstName(firstName);
        idProfile.setLastName(lastName);
        idProfile.setEmailAddress(email);

        try {
            // The profile carries the email; the password is set and sent after the group steps.
            new EmailValidator(requestContext).createSecSignId(secsignidUserName, null, newOrgId, idProfile, true, null, false, email,
                    createdByUserId, userAuditEntry, connection);

        } catch (final ValidationException ex) {
            throw new WorkflowException("Cannot create new admin secsign id user for new org: " + ex.getMessage(), 500, ex);
        }

        Logger.info("Created SecSign ID with username '" + secsignidUserName + "' in org with ID '"
                + newOrgId + "'.");

        // The SecSign ID is looked up again by user name and new org id; its user id id is used by
        // the group, login type, password, OTP and activation steps below.
        final SecSignID secsignID = secSignIdService.findSecSignId(secsignidUserName, newOrgId, true);

        final UserGroupDao userGroupDao = DaoFactory.getDao(UserGroupDao.class);
        final UserGroupMemberDao userGroupMemberDao = DaoFactory.getDao(UserGroupMemberDao.class);
        final SecSignIdLookup secsignidLookup = DaoFactory.getDao(SecSignIdLookup.class);
        // A user who is not a tenant admin goes into the SysAdmin group only. A tenant admin's new
        // org is first set up with initTenantOrg from the parent org, and then the user joins the
        // new org's tenant admin group.
        if(!tenantaAdmin){
            try {
                userGroupMemberDao.addToSysAdminGroup(secsignID.getUserIdId(), connection);
            } catch (ServiceException | SQLException | ValidationException e) {
                throw new WorkflowException("Cannot add user to SysAdmin group in org with ID '" + newOrgId + "': " + e.getMessage(), 500, e);
            }
        } else {
            // initTenantOrg runs before the getByName lookups in the try block below, which fetch
            // groups by name in the new org.
            PinTanAdminDao.initTenantOrg(parentOrgId, newOrgId, connection);
            try {
                // Add first admin SecSign ID to group TENANT_ADMINS
                final UserGroup tenantAdminUserGroup = userGroupDao.getByName(DefaultUserGroupName.GROUP_TENANT_ADMIN.getGroupName(), newOrgId, connection);
                userGroupMemberDao.addMember(secsignID.getUserIdId(), tenantAdminUserGroup.getId(), newOrgId, connection);

                // The SAML and OIDC admin groups are added only when their flag is Boolean.TRUE;
                // null counts as false. The two flags are independent, so both groups can be
                // added.
                if (Boolean.TRUE.equals(samlIdServer)) {
                    UserGroup samlAdminUserGroup = userGroupDao.getByName(DefaultUserGroupName.ADMIN_GROUP_SAML.getGroupName(), newOrgId, connection);
                    userGroupMemberDao.addMember(secsignID.getUserIdId(), samlAdminUserGroup.getId(), newOrgId, connection);
                }

                if (Boolean.TRUE.equals(oidcIdServer)) {
                    UserGroup oidcAdminUserGroup = userGroupDao.getByName(DefaultUserGroupName.ADMIN_GROUP_OIDC.getGroupName(), newOrgId, connection);
                    userGroupMemberDao.addMember(secsignID.getUserIdId(), oidcAdminUserGroup.getId(), newOrgId, connection);
                }
            } catch (ServiceException | SQLException | ValidationException e) {
                throw new WorkflowException("Cannot add user to tenant admin group in org with ID '" + newOrgId + "': " + e.getMessage(), 500, e);
            }
        }

        try {
            // The login type is set to the password method's code before the password is generated
            // and stored.
            secsignidLookup.updateLoginType(secsignID, Integer.valueOf(LoginMethod.PASSWORD.getCode()), connection);
        } catch (final ServiceException | SQLException e) {
            throw new WorkflowException("Cannot update login type of SecSignID '" + secsignidUserName + '\'', 500, e);
        }

        // The password is generated from the parent org's PIN/TAN admin entry, read with the
        // argument 2, and is written into the onboarding email below.
        final String password = EmailValidator.generatePin(new EmailValidator(requestContext).getPinTanAdmin(parentOrgId, 2, connection));
        try {
            // Any exception while storing the password becomes a 500, so no OTP token is created
            // and no email is sent.
            secsignidLookup.updatePassword(secsignID, password, connection);
        } catch (final Exception e) {
            throw new WorkflowException("The password cannot be updated for '" + secsignidUserName + "' to sent an email: " + e.getMessage(), 500, e);
        }

        // The OTP token is created for the user id, email and new org, and is added as the "otp"
        // parameter of the ID server URL placed in the email.
        final String otpToken =
                DaoFactory.getDao(OnboardingOtpDao.class).createOtpToken(secsignID.getUserIdId(), email, newOrgId, connection);

        // The email pattern and the org short name both come from the parent org, while the
        // service name and dashboard login URL are taken for the new org.
        final String shortName = OrgManager.getShortNameByOrgId(parentOrgId, connection);
        // Any failure while building or sending the email is only logged, so the method goes on to
        // activate the user even when no email went out.
        try {
            Map<String, String> replacementValues = new HashMap<>();
            replacementValues.put("SECSIGNID", secsignidUserName);
            replacementValues.put("USER_NAME", secsignidUserName);
            replacementValues.put("USER_PASSWORD", password);
            replacementValues.put("ID_SERVER_URL", UrlBuilder
                    .fromBaseUrl(secsignID.getIdServerUrl())
                    .withRequestInfo(RequestContext.getCurrent())
                    .addParameter("otp", otpToken)
                    .build());
            replacementValues.put("ID_SERVER_SERVICE_NAME", LocalizerFactory.getTheme(newOrgId).getServiceName(connection));
            replacementValues.put("DASHBOARD_LOGIN_URL", UrlBuilder
                    .dashboardLoginUrl(newOrgId, RequestContext.getCurrent()));
            EmailDelivery.create(EMailPatternKind.INITIAL_LOGIN_ONBOARDING, parentOrgId)
                    .withParams(replacementValues)
                    .withRecipient(secsignID)
                    .withOrgShortName(shortName)
                    .send(connection);

        } catch (final Exception e) {
            Logger.error("Cannot send email to SecSign ID '" + secsignidUserName + "'. Wrong email address in users profile? (Original error message: " + e.getMessage() + ").");
        }

        // Everything is fine: We can activate the new admin user now
        try {
            // Activation is the last step and runs only after the group, login type and password
            // steps have succeeded; a ValidationException here becomes a 500.
            new UserStatusDao2(requestContext, null).setUserStatus(secsignID.getUserIdId(),
                    EmailValidator.STATUS_ACTIVE,
                    "Activate admin secsign id of new org",
                    createdByUserId,
                    connection);
        } catch (final ValidationException e) {
            throw new WorkflowException("Cannot activate new admin secsign id user for new org", 500, e);
        }

        return secsignID;
    }

    /**
     * First copies the inherit configs of the admin org adminOrgId to orgId. Then it marks
     * inherited configs for the SAML and OIDC ID server cases that are TRUE.
     */
    private final void updateIdpConfigs(@NotNull final Long orgId, @NotNull final Long adminOrgId, @Nullable final Boolean samlIdServer, @Nullable final Boolean oidcIdServer) throws SQLException, WorkflowException, ServiceException {

        // The copy runs first, so the views read in the blocks below contain the configs just
        // copied from the admin org.
        settingsService.copyOrgConfigToTenant(adminOrgId, orgId);

        if (Boolean.TRUE.equals(samlIdServer)) {

            // The view is read back after the copy, and the SAML block changes four config types
            // in the resulting map.
            final OrgInheritedConfigTO orgInheritedConfigTO = settingsService.getOrgConfigView(orgId);

            // Copied into a new map so the map returned by getOrgConfigView is not changed in
            // place. Map.replace only overwrites keys already present, so a config type missing
            // from the loaded map is not added.
            final Map<String, TenantInheritedConfigTO> inheritedTenantConfigs = new HashMap<>(orgInheritedConfigTO.getInheritedConfigs());

            final String tenantSAMLConfigTypeStr = ConfigType.SAML_IDP_CONFIG.toString();
            // Each replaced entry is a new TenantInheritedConfigTO for orgId with its config type,
            // 1L and two Boolean.TRUE values.
            inheritedTenantConfigs.replace(tenantSAMLConfigTypeStr, new TenantInheritedConfigTO(orgId,
                    ConfigType.SAML_IDP_CONFIG.toString(),
                    1L,
                    Boolean.TRUE,
                    Boolean.TRUE));

            final String tenantSignupConfigTypeStr = ConfigType.SIGNUP_CONFIG.toString();
            inheritedTenantConfigs.replace(tenantSignupConfigTypeStr, new TenantInheritedConfigTO(orgId,
                    ConfigType.SIGNUP_CONFIG.toString(),
                    1L,
                    Boolean.TRUE,
                    Boolean.TRUE));

            final String tenantSoftsignUnitConfigTypeStr = ConfigType.SOFT_SIGNUNIT_CONFIG.toString();
            inheritedTenantConfigs.replace(tenantSoftsignUnitConfigTypeStr, new TenantInheritedConfigTO(orgId,
                    ConfigType.SOFT_SIGNUNIT_CONFIG.toString(),
                    1L,
                    Boolean.TRUE,
                    Boolean.TRUE));

            final String tenantTrustcenterConfigTypeStr = ConfigType.TRUSTCENTER_CONFIG.toString();
            inheritedTenantConfigs.replace(tenantTrustcenterConfigTypeStr, new TenantInheritedConfigTO(orgId,
                    ConfigType.TRUSTCENTER_CONFIG.toString(),
                    1L,
                    Boolean.TRUE,
                    Boolean.TRUE));

            // All entries of the map are sent to updateInheritConfigs, the replaced ones and the
            // copied ones that were left untouched.
            ArrayList<TenantInheritedConfigTO> inheritedConfigTOS = new ArrayList<>(inheritedTenantConfigs.values());

            // set it explicitly
            settingsService.updateInheritConfigs(orgId, inheritedConfigTOS);
        }

        if (Boolean.TRUE.equals(oidcIdServer)) {

            // The OIDC block reads the view again rather than reusing the SAML block's map, and
            // changes only the OIDC IdP and sign-up config types.
            final OrgInheritedConfigTO orgInheritedConfigTO = settingsService.getOrgConfigView(orgId);

            final Map<String, TenantInheritedConfigTO> inheritedTenantConfigs = new HashMap<>(orgInheritedConfigTO.getInheritedConfigs());

            final String tenantSAMLConfigTypeStr = ConfigType.OIDC_IDP_CONFIG.toString();
            inheritedTenantConfigs.replace(tenantSAMLConfigTypeStr, new TenantInheritedConfigTO(orgId,
                    ConfigType.OIDC_IDP_CONFIG.toString(),
                    1L,
                    Boolean.TRUE,
                    Boolean.TRUE));

            final String tenantSignupConfigTypeStr = ConfigType.SIGNUP_CONFIG.toString();
            inheritedTenantConfigs.replace(tenantSignupConfigTypeStr, new TenantInheritedConfigTO(orgId,
                    ConfigType.SIGNUP_CONFIG.toString(),
                    1L,
                    Boolean.TRUE,
                    Boolean.TRUE));


            ArrayList<TenantInheritedConfigTO> inheritedConfigTOS = new ArrayList<>(inheritedTenantConfigs.values());

            // set it explicitly
            settingsService.updateInheritConfigs(orgId, inheritedConfigTOS);
        }
    }

    /** Sets the base URL of the org in its OrgConfig, which is created if the org has none. */
    public void setBaseUrl(@NotNull final Long orgId, @Nullable final String baseUrl) throws WorkflowException {
        try {
            // The base URL, null included, is handed to the DAO as given; there is no https check
            // here, unlike insertOrgConfig.
            DaoFactory.getDao(UrlUtils.class).saveBaseUrl(orgId, baseUrl, connection);
        } catch (final SQLException | ValidationException | ServiceException e) {
            throw new WorkflowException("Cannot save the base URL of org '" + orgId + "': " + e, 500, e);
        }
    }

    @NotNull
    public OrgConfig loadOrgConfig(@NotNull final Long orgId) throws SQLException {
        // The loaded config is returned as the DAO yields it, and SQL errors propagate unchanged.
        return DaoFactory.getDao(UrlUtils.class).loadByOrgId(orgId, connection);
    }
}
