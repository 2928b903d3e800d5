/*
 * Creates a child organization (tenant) under a main org for a user, and moves a main-org user's
 * data onto their account in a tenant. createTenant builds the org, its config and URL, and its
 * first admin account. checkUserMigratable vets a main-org user. migrateUserToTenant then runs
 * copyUserData, setMigratedStatus and deleteOldUserData in that order and wraps their checked
 * failures in a 500 WorkflowException. copyUserData moves the profile, remote signature accounts,
 * contingent packages, payment and Stripe records; its migrateAllPackages flag chooses between
 * copying packages whole and converting them to one-time packages. Every DaoFactory call shares
 * the injected connection.
 */
package welroren.secsignerext;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Org;
import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.PaymentUserInfo;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.StripeSub;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UsrCntngntPckg;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = true)
public class TenantMigration {
    
    /**
     * Passed to every DaoFactory DAO call, to the OrgManager lookups and to the request context
     * store, so those reads and writes use one connection.
     */
    @Injected
    private Connection connection;

    @Injected
    private RequestContext requestContext;

    @Injected
    private IdProfileService2 idProfileDao;

    @Injected
    private UserContingentManager contingentService;

    @Injected
    private OrgService orgService;

    @Injected
    private OrgInheritConfigService inheritConfigService;

    @Injected
    private SecSignIdService2 secSignIdService;

    @Injected
    private OrgSettingService orgSettingService;

    /**
     * Used by createTenant to create the tenant's first contact directory when org sharing is
     * allowed.
     */
    @Injected
    private ContactDirectorySessionlessService orgShareService;

    /**
     * Creates the org share for the directory made through orgShareService, linked by its state
     * id.
     */
    @Injected
    private ContactDirectoryShareSessionlessService orgShareGrantService;

    @Injected
    private StripeSubRepository stripeSubService;

    @Injected
    private StripeTaDao stripeTaService;

    @Injected
    private PaymentUserInfoService paymentUserInfoService;


    /**
     * Supplies the tenant's contingent templates, from which getYearlyTemplateIdentification reads
     * the yearly identification count.
     */
    @Injected
    private ContingentTemplateService cntngntTemplateService;

    
    /**
     * Creates a tenant org under mainOrgId for the named user and returns that user's new admin
     * account on it. The steps run in a fixed order: pick a free short name, create the org,
     * derive its URL from the main org's URL, create config and restriction, reset the org data
     * against the main org, then create the admin. Each step after the org is created can still
     * throw, and nothing here removes what was already written.
     */
    public SecSignID createTenant(@NotNull Long mainOrgId, @NotNull String secSignIdUserName) throws SQLException, WorkflowException, ServiceException {
        
        final SecSignID mainSecSignID = secSignIdService.findSecSignId(secSignIdUserName, mainOrgId, true);
        
        // Generator rules for the short name: exactly 8 characters, lower-case letters only. The
        // same string later becomes the tenant's subdomain.
        final PinTanAdmin pinTanAdmin = new PinTanAdmin();
        pinTanAdmin.setAllowDigits(false);
        pinTanAdmin.setAllowLowerCase(true);
        pinTanAdmin.setAllowUpperCase(false);
        pinTanAdmin.setAllowSpecialChars(false);
        pinTanAdmin.setMinPinLength(8);
        pinTanAdmin.setMaxPinLength(8);
        
        String shortName;
        // Regenerates until no org already has this short name; each collision costs one more
        // existsShortName query.
        do {
            shortName = EmailValidator.generatePin(pinTanAdmin);
        } while(DaoFactory.getDao(OrgManager.class).existsShortName(shortName, this.connection));

        final String name = "Tenant of " + secSignIdUserName;
        
        // mainOrgId is passed as the last argument, which the log line below reports as the parent
        // org id.
        final Org tenant = orgService.createOrUpdateOrg(null, shortName, name, null, mainOrgId);
        final Long tenantOrgId = tenant.getId();
        // A null id aborts with code 500 before any config is created for the org.
        if(tenantOrgId == null) {
            throw new WorkflowException("Organization could not be created. Id of new created org is null.", 500);
        }
        
        final UrlHelper urlHelper;
        try {
            // A malformed main-org base URL aborts here, after the org row was already created but
            // before its config exists.
            urlHelper = new UrlHelper(UrlUtils.getBaseUrl(mainOrgId));
        } catch (MalformedURLException ex) {
            throw new WorkflowException("Can't parse base url for OrgId " + mainOrgId, ex);
        }
        // The tenant URL is the main org's base URL with the generated short name set as
        // subdomain.
        urlHelper.setSubdomain(shortName);
        final String basisURL = urlHelper.build();
        
        
        orgService.createOrgConfig(tenantOrgId, basisURL, false);
        orgService.createOrgRestriction(tenantOrgId, null);
        orgService.resetOrgData(tenantOrgId, mainOrgId, false, false);

        final IdProfileTO contactRecord = this.idProfileDao.getIdProfileTo(mainSecSignID.getUserId());

        // Fails before the admin account is created if no e-mail can be found. The org, its config
        // and its restriction already exist at that point. The admin is then created with this
        // e-mail and the main-org profile's first and last name.
        final String eMail = getUserEmail(contactRecord, secSignIdUserName);
        
        // create tenant admin account on new org
        final SecSignID tenantSecSignID = orgService.createFirstAdminUser(mainOrgId, tenantOrgId, secSignIdUserName,
                eMail, 
                contactRecord.getFirstName(), contactRecord.getLastName(), mainSecSignID.getUserId(), 
                new AuditEntry(8, "User " + secSignIdUserName + " bought a tenant with Stripe payment"), 
				false, false, true); 

        // Boolean.parseBoolean returns true only for the text "true" in any letter case, so a null
        // or any other setting value skips the shared contact directory.
        if(Boolean.parseBoolean(this.orgSettingService.getSetting(tenantOrgId, OrgSettingService.SettingKey.ALLOW_ORG_SHARE).getValue())) {

            // The directory is owned by the new tenant admin and named after the tenant. Its state
            // id links the org share created next.
            final StateInfo stateInfo = this.orgShareService.createContactDirectory(tenantOrgId, tenantSecSignID.getUserId(), tenant.getName());
            this.orgShareGrantService.createOrgShare(tenantOrgId, stateInfo.getStateId());

        }

        requestContext.storeOrg(tenant, connection);

        Logger.info("Inserted new Tenant with OrgId " + tenantOrgId + " of parentOrgId " + mainOrgId
        		+ " with shortname \"" + shortName + "\" and name \"" + name + "\" and baseUrl " + basisURL);
        
        return tenantSecSignID;
    }

    /**
     * Returns the profile's e-mail if it is set. Otherwise it returns the username when the
     * username matches the e-mail pattern: a local part of 1 to 64 characters before the @, and a
     * dotted domain ending in a letter-only label of at least two letters. Otherwise it throws a
     * WorkflowException. A null profile or username throws NullPointerException first.
     */
    public static String getUserEmail(@NotNull IdProfileTO contactRecord, @NotNull String secSignIdUserName) throws WorkflowException {
        Objects.requireNonNull(contactRecord,  "Can't get email because the profile is null");
        Objects.requireNonNull(secSignIdUserName,  "Can't get email because the username is null");

        final String eMail;
        if(contactRecord.getEmailAddress() != null) {
            eMail = contactRecord.getEmailAddress();
        } else if(secSignIdUserName.matches("^(?=.{1,64}@)[\\p{L}0-9_-]+(\\.[\\p{L}0-9_-]+)*@\\p{L}+[^-][\\p{L}0-9-]+(\\.[\\p{L}0-9-]+)*(\\.\\p{L}{2,})$")) {
            Logger.info("Email is not set in IDProfile but username is an email address, so we use it instead");
            eMail = secSignIdUserName;
        } else {
            Logger.warn("Email is not set in the ID Profile and username is also not an email address.");
            throw new WorkflowException("No Email address known for user. Neither in the ID Profile, not as the username.");
        }
        return eMail;
    }

    /**
     * Returns the main-org account for the username if it may be migrated. Checks run in this
     * order, each failing with code 400: the account exists, its current status type id is 1
     * (anything else is reported as not active), it is not adminId itself, and it is not a sys
     * admin. Database failures during the status or sys-admin check become 500 WorkflowExceptions.
     */
    @NotNull
    public SecSignID checkUserMigratable(@NotNull String secSignIdUserName, @NotNull Long mainOrgId, @NotNull Long adminId) throws WorkflowException {
        Objects.requireNonNull(secSignIdUserName, "Can't migrate user because secSignIdUserName is null");
        Objects.requireNonNull(mainOrgId, "Can't migrate user because parentOrgId is null");
        Objects.requireNonNull(adminId, "Can't migrate user because loggedInUserIdId is null");

        final SecSignID secSignIDToMigrate = this.secSignIdService.findSecSignId(secSignIdUserName, mainOrgId, false);
        if(secSignIDToMigrate == null) {
            throw new WorkflowException("Can't migrate SecSign ID '" + secSignIdUserName + "' because no user with this name exists in the parent organization.", 400);
        }
        
        try {
            final UserStatus userStatus = DaoFactory.getDao(UserStatusDao2.class).findCurrentStatus(connection, secSignIDToMigrate.getUserId());
            // A missing status row is treated as not active too; the possibly null status is
            // passed to getUserStatusAsString for the message.
            if(userStatus == null || !Long.valueOf(1L).equals(userStatus.getUserStatusTypeId())) {
                throw new WorkflowException("Can't migrate SecSign ID '" + secSignIdUserName + "' because the user is not active (current status: " + UserStatus.getUserStatusAsString(userStatus) + ").", 400);
            }
        } catch (SQLException ex) {
            throw new WorkflowException("Can't check user status before migration.", 500, ex);
        }
        
        // Compares user ids, not names.
        if(secSignIDToMigrate.getUserId().equals(adminId)) {
            throw new WorkflowException("Can't migrate the currently logged in user '" + secSignIdUserName + "'.", 400);
        }

        try {
            final boolean isSysAdmin = DaoFactory.getDao(UserIdDao.class).isSysAdmin(secSignIDToMigrate.getUserId(), this.connection);
            if(isSysAdmin) {
                throw new WorkflowException("Can't migrate SecSign ID '" + secSignIdUserName + "' because SysAdmin users are not allowed to be migrated.", 400);
            }
        } catch (SQLException | ServiceException ex) {
            throw new WorkflowException("Can't check SysAdmin status before migration.", 500, ex);
        }

        return secSignIDToMigrate;
    }
    
    /**
     * Runs the three migration steps in order: copy data to the tenant account, mark the main-org
     * account migrated, then delete its contingent. migrateAllPackages is false, so packages are
     * converted to one-time packages and a non-canceled Stripe subscription is canceled. Any
     * checked failure becomes a 500 WorkflowException, and steps already finished are not undone
     * here.
     */
    public void migrateUserToTenant(@NotNull SecSignID secSignIDToMigrate, @NotNull SecSignID secSignIDOnTenant, @NotNull Long tenantId, @NotNull Long adminId) throws WorkflowException {
        Objects.requireNonNull(secSignIDToMigrate, "Can't migrate user to tenant because userOnMainOrg is null");
        Objects.requireNonNull(secSignIDOnTenant, "Can't migrate user to tenant because userOnTenant is null");
        Objects.requireNonNull(tenantId, "Can't migrate user to tenant because tenantOrgId is null");
        Objects.requireNonNull(adminId, "Can't migrate user to tenant because statusChangedByUserIdId is null");
        
        try {
            copyUserData(secSignIDToMigrate, secSignIDOnTenant, false);

            // Reached only after the copy returned normally, so a copy that throws leaves the
            // main-org account in its previous status.
            setMigratedStatus(secSignIDToMigrate, tenantId, adminId);

            // Runs last because copyUserData reads the contingent packages that this deletes.
            deleteOldUserData(secSignIDToMigrate);
        } catch (ValidationException | SQLException | ServiceException | SecSignException ex) {
            throw new WorkflowException("Can't migrate SecSign ID '" + secSignIDToMigrate.getSecSignId() + "' to tenant " + tenantId + '.', 500, ex);
        }
    }

    /**
     * Sets status type 9, which the log line below labels migrated, and records adminId as the
     * user who made the change. The reason text carries the tenant's short name and id; the short
     * name is looked up once for the first log line and again for the reason.
     */
    public void setMigratedStatus(@NotNull SecSignID secSignIDToMigrate, @NotNull Long tenantOrgId, @NotNull Long adminId) throws ValidationException, SQLException, ServiceException {
        Objects.requireNonNull(secSignIDToMigrate,  "Can't set user status to migrated because the secSignID is null");
        Objects.requireNonNull(tenantOrgId,  "Can't set user status to migrated because the newTenantOrgId is null");
        Objects.requireNonNull(adminId,  "Can't set user status to migrated because the statusChangedByUserIdId is null");

        Logger.info("Setting user status of SecSign ID " + secSignIDToMigrate.getSecSignId() + " (OrgId: " + secSignIDToMigrate.getOrgId() 
        	+ ") to 'migrated' because it was migrated to tenant " + OrgManager.getShortNameByOrgId(tenantOrgId, connection)
        	+ "(OrgId: " + tenantOrgId + ')');
        
        DaoFactory.getDao(UserStatusDao2.class).setUserStatus(secSignIDToMigrate.getUserId(), 9,
                "User was migrated to tenant " + OrgManager.getShortNameByOrgId(tenantOrgId, connection) + "(OrgId: " + tenantOrgId + ')', adminId, connection);
        Logger.info("Changed account status of user " + secSignIDToMigrate.getUserId() + " to 9 (migrated)");
    }

    /**
     * Copies the main-org user's data onto the tenant account in this order: profile, works-for
     * relation, remote signature accounts, contingent packages, payment customer id, StripeTA
     * rows, Stripe subscription. With migrateAllPackages true, every valid package is copied and
     * an active subscription is reassigned. With false, packages are converted to one-time
     * packages and a non-canceled subscription is canceled.
     */
    public void copyUserData(@NotNull SecSignID secSignIDToMigrate, @NotNull SecSignID secSignIDOnTenant, boolean migrateAllPackages) throws ServiceException, WorkflowException, ValidationException, SQLException, SecSignException {
        Objects.requireNonNull(secSignIDToMigrate,  "Can't copy data to newly migrated user because the userOnMainOrg is null");
        Objects.requireNonNull(secSignIDOnTenant,  "Can't copy data to newly migrated user because the userOnTenant is null");
        Logger.info("Migrate data from SecSign ID " + secSignIDToMigrate.getSecSignId() + " (OrgId: " + secSignIDToMigrate.getOrgId() + ") "
        	+ "to SecSign ID " + secSignIDOnTenant.getSecSignId() + " (OrgId: " + secSignIDOnTenant.getOrgId() + ')');
        
        final IdProfileTO oldContactRecord = this.idProfileDao.getIdProfileTo(secSignIDToMigrate.getUserId());
        // The main-org profile is written back under the tenant user's id, with its own user and
        // org ids cleared first.
        oldContactRecord.setUserIdId(null);
        oldContactRecord.setOrgId(null);
        
        // ensure first name, last name and email are not overwritten
        final IdProfileTO newContactRecord = this.idProfileDao.getIdProfileTo(secSignIDOnTenant.getUserId());
        // Tenant-side e-mail, first and last name win over the main-org values; a null tenant
        // profile or a null field keeps the main-org value. Example: if the tenant profile has
        // only a first name, the result keeps the main-org e-mail and last name.
        if(newContactRecord != null) {
            if(newContactRecord.getEmailAddress() != null) {
                oldContactRecord.setEmailAddress(newContactRecord.getEmailAddress());
            }
            if(newContactRecord.getFirstName() != null) {
                oldContactRecord.setFirstName(newContactRecord.getFirstName());
                }
            if(newContactRecord.getLastName() != null) {
                oldContactRecord.setLastName(newContactRecord.getLastName());
            }
        }

        this.idProfileDao.updateIdProfile(secSignIDOnTenant.getUserId(), oldContactRecord);
        Logger.info("Copied id profile data from SecSign ID (preserved existing email, first name and last name on tenant if already set)");

        this.inheritConfigService.ensureWorksForRelation(secSignIDOnTenant.getUserId(), secSignIDOnTenant.getOrgId());
        
        // Moves remote signature accounts from the main-org user to the tenant user and returns
        // how many moved; zero is not logged.
        final long migratedRemoteCertAccounts = DaoFactory.getDao(AccountUrlResolver.class).migrateRemoteAccounts(
                secSignIDToMigrate.getOrgId(), secSignIDToMigrate.getUserId(),
                secSignIDOnTenant.getOrgId(), secSignIDOnTenant.getUserId(), this.connection);
        if(migratedRemoteCertAccounts > 0L) {
            Logger.info("Migrated " + migratedRemoteCertAccounts + " remote signature accounts to tenant.");
        }
        
        // Packages move only if the main-org user has a managed contingent. The tenant org's user
        // contingent, fetched next, receives the copies.
        final UserContingent userContingent = DaoFactory.getDao(UserContingentBl.class).getManagedContingent(secSignIDToMigrate, this.connection);
        if(userContingent != null) {
        	final Long tenantsUserContingentId = this.contingentService.fetchUserContingent(null, secSignIDOnTenant.getOrgId(), secSignIDOnTenant.getOrgId());

            if(migrateAllPackages) {
                // The tenant user's id is passed as the adminId recorded on each new package.
                final long migratedContingentPackages = migrateUserPackages(userContingent.getId(), tenantsUserContingentId,
                    secSignIDOnTenant.getUserId(), secSignIDOnTenant.getOrgId(), secSignIDToMigrate.getSecSignId());
                if(migratedContingentPackages > 0L) {
                    Logger.info("Migrated " + migratedContingentPackages + " user contingent packages to tenant.");
                }
            } else {
                final long migratedContingentPackages = migrateContingentPackages(userContingent.getId(), tenantsUserContingentId,
                    secSignIDOnTenant.getUserId(), secSignIDOnTenant.getOrgId(), secSignIDToMigrate.getSecSignId());
                if(migratedContingentPackages > 0L) {
                    Logger.info("Migrated " + migratedContingentPackages + " user contingent packages to tenant.");
                }
            }
        }
        
        final PaymentUserInfo paymentUserInfo = this.paymentUserInfoService.findByUserIdAndOrg(secSignIDToMigrate.getUserId(), secSignIDToMigrate.getOrgId());
        // The Stripe customer id is set on the tenant user, and only then is the main-org payment
        // row deleted. Without a customer id, nothing is moved or deleted.
        if(paymentUserInfo != null && paymentUserInfo.getCustomerId() != null) {
            this.paymentUserInfoService.setStripeCustomerId(paymentUserInfo.getCustomerId(), secSignIDOnTenant.getUserId(), secSignIDOnTenant.getOrgId());
            this.paymentUserInfoService.deletePaymentUserInfo(secSignIDToMigrate.getUserId());
        }

        // Moves the user's StripeTA entries from the main-org account to the tenant account and
        // returns how many moved.
        final long migratedStripeTA = this.stripeTaService.migrateUsersToTenant(secSignIDToMigrate.getUserId(), secSignIDToMigrate.getOrgId(), secSignIDOnTenant.getUserId(), secSignIDOnTenant.getOrgId());
        if(migratedStripeTA > 0L) {
            Logger.info("Migrated " + migratedStripeTA + " StripeTA entries to tenant.");
        }

        // A canceled subscription is left as it is. Otherwise it is reassigned to the tenant
        // account when all packages migrate, or canceled at Stripe when packages are converted.
        final StripeSub existingSubscription = this.stripeSubService.getByUserId(secSignIDToMigrate.getUserId());
        if (existingSubscription != null) {
            if("canceled".equals(existingSubscription.getStatus())) {
                Logger.info("There is a StripeSub with status canceled and id " + existingSubscription.getSubscriptionId() + ". Allowing to create a new one");
            } else if(migrateAllPackages) {
                this.stripeSubService.migrateToUserId(existingSubscription.getId(), secSignIDOnTenant.getUserId(), secSignIDOnTenant.getOrgId());
            } else {
                Logger.info("There is a StripeSub with status " + existingSubscription.getStatus() + " and id " + existingSubscription.getSubscriptionId() + ". Will cancel this subscription.");
                // Cancels through the Stripe API using the subscription's own org id; the local
                // subscription record is not changed in this method.
                StripeApi.cancelSubscription(existingSubscription.getSubscriptionId(), existingSubscription.getOrgId());
            }
        }
    }
    
    /**
     * Copies every valid package of the old contingent into the new one and deactivates each
     * original, returning the number copied. An empty list returns 0 without logging.
     */
    private final long migrateUserPackages(@NotNull Long oldUserContingentId, @NotNull Long newUserContingentId, @NotNull Long adminId, @NotNull Long tenantId, @NotNull String secSignIdUserName) throws SQLException, WorkflowException, ValidationException, ServiceException {
        Objects.requireNonNull(oldUserContingentId, "Can't migrate user packages to tenant because userContingentId is null");
        Objects.requireNonNull(newUserContingentId, "Can't migrate user packages to tenant because tenantUserContingentId is null");
        Objects.requireNonNull(adminId, "Can't migrate user packages to tenant because createdByUserIdId is null");
        Objects.requireNonNull(tenantId, "Can't migrate user packages to tenant because tenantOrgId is null");
        final List<UsrCntngntPckg> existingPackages = DaoFactory.getDao(UserContingentPackageDao.class).findValidPackages(oldUserContingentId, this.connection);
        if(existingPackages.isEmpty()) {
            return 0L;
        }
        Logger.info("Will copy all existing contingent packages of the new TenantAdmin to the newly created tenant and deactivate the old packages on the main org.");
        for( final UsrCntngntPckg existingPackage : existingPackages) {
            // insert all existing packages into the new user
            final Long existingPackageId = existingPackage.getId();
            // The id is cleared so the package is added as a new one. The original id was saved
            // first because the deactivation below needs it.
            existingPackage.setId(null);
            DaoFactory.getDao(UserContingentPackageDao.class).addCustomPackage(existingPackage, newUserContingentId, adminId, tenantId, this.connection);
            // deactivate the package on the old admin
            DaoFactory.getDao(UserContingentPackageDao.class).deactivatePackage(existingPackageId, this.connection);
        }
        return existingPackages.size();
    }
    
    /**
     * Converts the old contingent's valid packages into packages on the new contingent in four
     * passes and returns how many were created. One-time packages are copied and their originals
     * deactivated. Monthly Stripe packages with QES left, yearly Stripe packages with
     * identifications left (capped by adjustIdentification), and yearly invoice packages with
     * either left are copied as one-time packages, while their originals are not changed here.
     * Every copy's name is prefixed with the username.
     */
    private final long migrateContingentPackages(@NotNull Long oldUserContingentId, @NotNull Long newUserContingentId, @NotNull Long adminId, @NotNull Long tenantId, @NotNull String secSignIdUserName) throws SQLException, WorkflowException, ValidationException, ServiceException, SecSignException {
        Objects.requireNonNull(oldUserContingentId, "Can't migrate user packages to tenant because userContingentId is null");
        Objects.requireNonNull(newUserContingentId, "CaCan'tnt migrate user packages to tenant because tenantUserContingentId is null");
        Objects.requireNonNull(adminId, "Can't migrate user packages to tenant because createdByUserIdId is null");
        Objects.requireNonNull(tenantId, "Can't migrate user packages to tenant because tenantOrgId is null");

        long countOfMovedPackages = 0L;
        // Valid packages are read here for the one-time pass. Each later pass reads them again,
        // after the one-time originals have been deactivated.
        final List<UsrCntngntPckg> userContingentPackagesList = DaoFactory.getDao(UserContingentPackageDao.class).findValidPackages(oldUserContingentId, this.connection);

        // Copy the one time packages:
        final List<UsrCntngntPckg> oneTimePackages = userContingentPackagesList.stream()
            .filter(u -> u.getCntngntPayTypeId().equals(PayType.ONE_TIME))
            .collect(Collectors.toList());
        if(oneTimePackages.isEmpty()) {
            Logger.info("No one time packages to migrate");
        } else {
            Logger.info("Will copy all existing one time contingent packages of the user to the tenant");
            for( final UsrCntngntPckg existingOneTimePackage : oneTimePackages) {
                // insert all existing one time packages into the new user
                final Long existingOneTimePackageId = existingOneTimePackage.getId();
                existingOneTimePackage.setId(null);
                // Example: a one-time package named Basic for user u becomes "Migrated One Time
                // Package for u: Basic".
                existingOneTimePackage.setName("Migrated One Time Package for " + secSignIdUserName + ": " + existingOneTimePackage.getName());
                DaoFactory.getDao(UserContingentPackageDao.class).addCustomPackage(existingOneTimePackage, newUserContingentId, adminId, tenantId, this.connection);
                // deactivate the package on the old admin
                DaoFactory.getDao(UserContingentPackageDao.class).deactivatePackage(existingOneTimePackageId, this.connection);
            }
            // Assigned rather than added because this is the first pass; later passes add to it.
            countOfMovedPackages = oneTimePackages.size();
        }

        // Create a one time package for all remaining qes from recurring packages:
        final List<UsrCntngntPckg> stripeMonthlyPackages = DaoFactory.getDao(UserContingentPackageDao.class).findValidPackages(oldUserContingentId, this.connection).stream()
            .filter(u -> u.getCntngntPayTypeId().equals(PayType.STRIPE))
            .filter(u -> u.getRuntime().equals(RuntimeType.MONTHLY))
            .filter(u -> u.getQualifiedRmtSig() != null && u.getQualifiedRmtSig().intValue() > 0)
            .collect(Collectors.toList());
        // The monthly list keeps Stripe packages with a monthly runtime and a positive qualified
        // remote signature count; each copy keeps its counts as they are.
        if(stripeMonthlyPackages.isEmpty()) {
            Logger.info("No monthly Stripe packages to migrate");
        } else {
            Logger.info("Will create new one time packages for remaining QES in the existing monthly Stripe packages");
            for( final UsrCntngntPckg existingMonthlyPackage : stripeMonthlyPackages) {
                // Only copy the remaining qes
                existingMonthlyPackage.setId(null);

                existingMonthlyPackage.setCntngntPayTypeId(PayType.ONE_TIME);
                existingMonthlyPackage.setName("Migrated Package for " + secSignIdUserName + ": " + existingMonthlyPackage.getName());
                
                DaoFactory.getDao(UserContingentPackageDao.class).addCustomPackage(existingMonthlyPackage, newUserContingentId, adminId, tenantId, this.connection);
            }
            countOfMovedPackages += stripeMonthlyPackages.size();
        }

        // Create a one time package for all remaining idents from recurring packages:
        final List<UsrCntngntPckg> stripeYearlyPackages = DaoFactory.getDao(UserContingentPackageDao.class).findValidPackages(oldUserContingentId, this.connection).stream()
            .filter(u -> u.getCntngntPayTypeId().equals(PayType.STRIPE))
            .filter(u -> u.getRuntime().equals(RuntimeType.YEARLY))
            .filter(u -> u.getIdentification() != null && u.getIdentification() > 0)
            .collect(Collectors.toList());
        // The yearly Stripe list keeps packages with a yearly runtime and a positive
        // identification count.
        if(stripeYearlyPackages.isEmpty()) {
            Logger.info("No yearly Stripe packages to migrate");
        } else {
            Logger.info("Will create new one time packages for remaining idents in the existing yearly Stripe packages");
            for( final UsrCntngntPckg existingYearlyPackage : stripeYearlyPackages) {
                final long yearlyTemplateIdentification = getYearlyTemplateIdentification(existingYearlyPackage, tenantId);
                // Caps the identification count by how much of a year the package's validity
                // window spans; see adjustIdentification.
                final Long adjustedIdentification = adjustIdentification(existingYearlyPackage, existingYearlyPackage.getIdentification(), yearlyTemplateIdentification);

                // Only a changed count is logged and written back onto the package before it is
                // copied.
                if(!Objects.equals(existingYearlyPackage.getIdentification(), adjustedIdentification)) {
                    Logger.info("Reducing identification contingent of yearly Stripe package \"" + existingYearlyPackage.getName() + "\" from " + existingYearlyPackage.getIdentification()
                        + " to " + adjustedIdentification + " based on yearly template identification " + yearlyTemplateIdentification + " and started months " + getPackageAgeInMonths(existingYearlyPackage)
                        + " (notValidBefore: " + existingYearlyPackage.getNotValidBefore() + ", notValidAfter: " + existingYearlyPackage.getNotValidAfter() + ").");
                    existingYearlyPackage.setIdentification(adjustedIdentification);
                }

                // Only copy the remaining idents
                existingYearlyPackage.setId(null);

                existingYearlyPackage.setCntngntPayTypeId(PayType.ONE_TIME);
                existingYearlyPackage.setName("Migrated Package for " + secSignIdUserName + ": " + existingYearlyPackage.getName());
                
                DaoFactory.getDao(UserContingentPackageDao.class).addCustomPackage(existingYearlyPackage, newUserContingentId, adminId, tenantId, this.connection);
            }
            countOfMovedPackages += stripeYearlyPackages.size();
        }

        // Create a one time package for all qes and idents of yearly packages, since full year was already paid for:
        final List<UsrCntngntPckg> invoiceYearlyPackages = DaoFactory.getDao(UserContingentPackageDao.class).findValidPackages(oldUserContingentId, this.connection).stream()
            .filter(u -> u.getCntngntPayTypeId().equals(PayType.INVOICE))
            .filter(u -> u.getRuntime().equals(RuntimeType.YEARLY))
            .filter(u -> u.getQualifiedRmtSig() != null && u.getQualifiedRmtSig() > 0 || u.getIdentification() != null && u.getIdentification() > 0)
            .collect(Collectors.toList());
        // The invoice list keeps yearly invoice packages whose QES count or identification count
        // is positive. Because && binds tighter than ||, either condition alone is enough. Their
        // counts are copied without adjustment.
        if(invoiceYearlyPackages.isEmpty()) {
            Logger.info("No yearly invoice packages to migrate");
        } else {
            Logger.info("Will create new one time packages for QES and idents in the existing yearly invoice packages (full year already paid)");
            for( final UsrCntngntPckg existingYearlyPackage : invoiceYearlyPackages) {

                existingYearlyPackage.setId(null);

                existingYearlyPackage.setCntngntPayTypeId(PayType.ONE_TIME);
                existingYearlyPackage.setName("Migrated Package for " + secSignIdUserName + ": " + existingYearlyPackage.getName());
                
                DaoFactory.getDao(UserContingentPackageDao.class).addCustomPackage(existingYearlyPackage, newUserContingentId, adminId, tenantId, this.connection);
            }
            countOfMovedPackages += invoiceYearlyPackages.size();
        }
        // Sum of the four passes. Each pass filters on a different pay type or runtime, so no
        // package is counted twice.
        return countOfMovedPackages;
    }

    /**
     * Returns the identification count of the tenant's single yearly template for the package's
     * user type. It returns the fallback of 2 when the user type is null, when the number of
     * yearly templates is not exactly one, or when that template's count is null or not positive.
     */
    private final long getYearlyTemplateIdentification(@NotNull UsrCntngntPckg packageToMigrate, @NotNull Long tenantId) throws SecSignException {
        Objects.requireNonNull(packageToMigrate, "Can't get yearly template identification because packageToMigrate is null");
        Objects.requireNonNull(tenantId, "Can't get yearly template identification because tenantOrgId is null");

        final long FALLBACK_YEARLY_TEMPLATE_IDENTIFICATION = 2L;

        final Long contingentUserTypeId = packageToMigrate.getCntngntUserTypeId();
        if(contingentUserTypeId == null) {
            Logger.info("No cntngntUserTypeId found for package \"" + packageToMigrate.getName() + "\". Using fallback yearly template identification " + FALLBACK_YEARLY_TEMPLATE_IDENTIFICATION + '.');
            return FALLBACK_YEARLY_TEMPLATE_IDENTIFICATION;
        }

        // Only the runtime is filtered here, and templates are looked up for the tenant org, not
        // the main org.
        final List<CntngntTemplate> stripeYearlyTemplates = this.cntngntTemplateService.findTemplatesByUserType(contingentUserTypeId, tenantId).stream()
            .filter(template -> RuntimeType.YEARLY.equals(template.getRuntime()))
            .collect(Collectors.toList());

        if(stripeYearlyTemplates.size() != 1) {
            Logger.info("Expected exactly one yearly stripe subscription template for cntngntUserTypeId " + contingentUserTypeId + " but found " + stripeYearlyTemplates.size()
                + ". Using fallback yearly template identification " + FALLBACK_YEARLY_TEMPLATE_IDENTIFICATION + '.');
            return FALLBACK_YEARLY_TEMPLATE_IDENTIFICATION;
        }

        final Long yearlyTemplateIdentification = stripeYearlyTemplates.get(0).getIdentification();
        if(yearlyTemplateIdentification == null || yearlyTemplateIdentification <= 0L) {
            Logger.info("Yearly stripe subscription template identification is missing or invalid for cntngntUserTypeId " + contingentUserTypeId
                + ". Using fallback yearly template identification " + FALLBACK_YEARLY_TEMPLATE_IDENTIFICATION + '.');
            return FALLBACK_YEARLY_TEMPLATE_IDENTIFICATION;
        }

        return yearlyTemplateIdentification;
    }

    /**
     * Caps the identification count by the template count scaled to the package's validity span in
     * months, and never raises it. Null or non-positive counts and spans of 0 months are returned
     * unchanged. Example: with template 2, a 3-month span and count 5, ceil(2 × 3/12) = ceil(0.5)
     * = 1, so 1 is returned; a span of 12 or more gives min(5, 2) = 2.
     */
    private static Long adjustIdentification(@NotNull UsrCntngntPckg packageToMigrate, @Nullable Long identification, long yearlyTemplateIdentification) {
        Objects.requireNonNull(packageToMigrate, "Can't adjust contingent because packageToMigrate is null");
        if(identification == null || identification <= 0L) {
            return identification;
        }

        final int ageInMonths = getPackageAgeInMonths(packageToMigrate);
        if(ageInMonths <= 0) {
            return identification;
        }

        final long adjustedIdentification;
        if(ageInMonths >= 12) {
            adjustedIdentification = yearlyTemplateIdentification;
        } else {
            // Math.ceil rounds a partial share up, so any span of at least one month keeps at
            // least one identification when the template count is positive.
            adjustedIdentification = (long) Math.ceil(yearlyTemplateIdentification * (ageInMonths / 12D));
        }

        return Math.min(identification, adjustedIdentification);
    }

    /**
     * Counts the calendar-month steps needed to go from notValidBefore to or past notValidAfter,
     * so a partial month counts as a whole one. It measures the length of the validity window, not
     * the time elapsed since it began. Missing dates, or a window that does not end after it
     * starts, give 0. Example: a window of two months and ten days returns 3.
     */
    private static int getPackageAgeInMonths(@NotNull UsrCntngntPckg packageToMigrate) {
        Objects.requireNonNull(packageToMigrate, "Can't determine package age because packageToMigrate is null");

        final Date notValidBefore = packageToMigrate.getNotValidBefore();
        final Date notValidAfter = packageToMigrate.getNotValidAfter();
        if(notValidBefore == null || notValidAfter == null || !notValidAfter.after(notValidBefore)) {
            return 0;
        }

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(notValidBefore);

        int months = 0;
        // Calendar.add clamps to the target month's last day, so a step from the 31st into a
        // shorter month lands on that month's end, and later steps keep the earlier day.
        while(calendar.getTime().before(notValidAfter)) {
            calendar.add(Calendar.MONTH, 1);
            months++;
        }
        return months;
    }

    /**
     * Deletes the main-org user's contingent and its packages by user id. migrateUserToTenant
     * calls it only after the copy and the status change.
     */
    public void deleteOldUserData(@NotNull SecSignID secSignIDToMigrate) throws SQLException, ServiceException {
        Objects.requireNonNull(secSignIDToMigrate,  "Can't delete data on old user because the secSignID is null");
        // delete all other user contingent packages
        Logger.info("Deleting UserContingent und Packages for the migrated user " + secSignIDToMigrate.getSecSignId() + " on org " + secSignIDToMigrate.getOrgId());
        DaoFactory.getDao(UserContingentBl.class).deleteUserContingent(secSignIDToMigrate.getUserId(), this.connection);
    }
}
