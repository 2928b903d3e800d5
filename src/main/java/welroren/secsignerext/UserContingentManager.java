/*
 * Manages user contingents, the groups a user's contingent user type grants, and the packages held
 * by each contingent. fetchUserContingent finds or creates the contingent for a user or a tenant,
 * and assignUserType builds a contingent with template packages on main orgs or enforces tenant
 * limits on tenants. On main orgs the demo month runs in two parts: startDemo checks, inserts a
 * demo package, sets the user type and its groups, while the schedule entry
 * deactivateUserContingentPackages sends reminders, deactivates expired demos, strips the demo
 * type and mails the admin. Every DAO and service call shares the one injected connection, and no
 * method here commits or closes it. The remaining methods build display maps of templates and
 * tenant limits and resolve API package bindings for API user types.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntPckg;
import welroren.workflow.bo.WorkflPortfolio;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class UserContingentManager
{

    /**
     * Passed to every DAO call in this class; since nothing here commits or rolls back, a failure
     * midway leaves earlier writes on this connection for the caller to handle.
     */
    @Injected
    private Connection connection;

    @Injected
    private UserGroups userGroupService;

    /**
     * Supplies the group names of a contingent user type; setUserGroups asks with false and
     * removeUserGroups with true, so the two lists may differ.
     */
    @Injected
    private UserTypeGroupService commonApiUserTypeService;

    /**
     * Holds the contingent user type per user and org; it is read to decide whether an expired
     * demo type may be removed, written when types are set, and counted for tenant limits.
     */
    @Injected
    private PaymentUserInfoService paymentUserInfoService;

    /**
     * existsForOrg decides whether tenant limits apply at all; only then is getMaxCount consulted.
     */
    @Injected
    private TenantUserRestrictionDao tenantUserRestrictionService;

    @Injected
    private UserTypeService userTypeService;

    /**
     * Looks up SecSign IDs both by user name and by userIdId; sendDemoMail uses the userIdId form
     * to find the contingent admin.
     */
    @Injected
    private SecSignIdService2 secSignIdService;

    /**
     * Gives the active demo templates of an org and the templates bound to a user type; the demo
     * checks require exactly one active demo template.
     */
    @Injected
    private ContingentTemplateService cntngntTemplateService;

    /**
     * Provides the profile whose language picks the mail locale and whose data yields the mail
     * recipient.
     */
    @Injected
    private IdProfileService2 usrPublicProfileService;

    /**
     * Deactivates the packages of the org. For a main org the demo packages are processed as well.
     */
    public void deactivateUserContingentPackages(@NotNull Long orgId) throws SQLException, ServiceException, ValidationException, WorkflowException
    {
        // Fails with a NullPointerException before any logging or database work, so a scheduled
        // run with no org does nothing.
        Objects.requireNonNull(orgId, "Can't deactivate invalid package and remove user groups because the org id is null");

        Logger.info("Running DeactivateUserContingentPackagesSchedule for OrgId " + orgId);
        UserContingentPackageDao packageDao = DaoFactory.getDao(UserContingentPackageDao.class);
        // Tenant orgs only get their API packages deactivated; demo packages are handled only for
        // main orgs, matching startDemo, which refuses tenants.
        if(OrgManager.isTenant(orgId, connection))
        {
            packageDao.deactivateInvalidTenantApiPackages(orgId, connection);
        }
        else
        {
            packageDao.deactivateInvalidPackages(orgId, connection);
            // Runs after the general deactivation on the same connection, so the demo reminders
            // and expiry follow the package cleanup of the same run.
            processDemoPackageSchedule(orgId);
        }
    }

    @NotNull
    public UsrCntngntPckg startDemo(@NotNull SecSignID secSignID, @NotNull Long orgId) throws WorkflowException
    {
        // Both arguments are checked before the try block, so a null argument surfaces as
        // NullPointerException, not as a WorkflowException.
        Objects.requireNonNull(secSignID, "Cannot start demo because secSignID is null");
        Objects.requireNonNull(orgId, "Cannot start demo because orgId is null");

        try
        {
            Logger.info("Starting user contingent demo month for SecSign ID '" + secSignID.getSecSignId() + "' (userIdId " + secSignID.getUserIdId()
                    + ") on org " + orgId + ".");
            // Rejected with status 400 before any template lookup or write, so a tenant request
            // changes nothing.
            if(OrgManager.isTenant(orgId, connection))
            {
                Logger.warn("User contingent demo month cannot be started for SecSign ID '" + secSignID.getSecSignId()
                        + "' on tenant org " + orgId + ".");
                throw new WorkflowException("Demo can only be started on a main organization", 400);
            }

            // Throws a 400 WorkflowException unless the org has exactly one active demo template
            // that is monthly, of pay type DEMO and has a user type; this happens before any
            // write.
            CntngntTemplate demoTemplate = getSingleActiveDemoTemplate(orgId);
            Logger.info("Using demo template " + demoTemplate.getTemplateKey() + " with contingent user type "
                    + demoTemplate.getCntngntUserTypeId() + " for org " + orgId + ".");

            UserContingentBl userContingentBl = DaoFactory.getDao(UserContingentBl.class);
            UserContingentPackageDao userContingentPackageDao = DaoFactory.getDao(UserContingentPackageDao.class);
            // Null for a user who manages no contingent yet; then both reuse checks are skipped
            // and fetchUserContingent below creates the contingent.
            UserContingent userContingent = userContingentBl.getManagedContingent(secSignID, connection);
            if(userContingent != null)
            {
                // A contingent for which hasDemoPackages reports true is refused, so the demo can
                // be started at most once per contingent as far as that check reports.
                if(userContingentPackageDao.hasDemoPackages(userContingent.getId(), connection))
                {
                    Logger.warn("User contingent demo month cannot be started because user contingent "
                            + userContingent.getId() + " has already used a demo package.");
                    throw new WorkflowException("The demo was already used for this user contingent", 400);
                }
                // A bought user type package also blocks the demo, so a paying user cannot fall
                // back to the demo type.
                if(userContingentPackageDao.hasBoughtUserTypePackages(userContingent.getId(), connection))
                {
                    Logger.warn("User contingent demo month cannot be started because user contingent "
                            + userContingent.getId() + " already has a valid bought user type package.");
                    throw new WorkflowException("A demo cannot be started while a bought user type package is active", 400);
                }
            }

            // tenantId is null, so this takes the user path: the contingent managed by the user is
            // returned, or created with the user as admin and assigned member.
            Long userContingentID = fetchUserContingent(secSignID.getSecSignId(), null, orgId);
            // The package gets quantity 1 and no notValidAfter argument; the end date later read
            // back from the package is whatever insertPackage stores for the demo template.
            UserContingentPackageDao.insertPackage(demoTemplate, userTypeService.getUserType(demoTemplate.getCntngntUserTypeId()).getName(), null,
                    secSignID.getUserIdId(), orgId, null, null, null, 1, userContingentID, null, connection);
            // The user type is stored first and then the groups of that type are added; the org's
            // permission cache is cleared afterwards so the new groups take effect.
            paymentUserInfoService.setUserType(demoTemplate.getCntngntUserTypeId(), secSignID.getUserIdId(), orgId);
            setUserGroups(secSignID.getUserIdId(), demoTemplate.getCntngntUserTypeId(), orgId);
            PermissionCache.clearCache(orgId);

            // Read back to return the stored package with its id and end date; an empty result
            // means the insert produced no active demo, which is reported as status 500.
            List<UsrCntngntPckg> createdPackages = userContingentPackageDao.findActiveDemoPackages(userContingentID, connection);
            if(createdPackages.isEmpty())
            {
                Logger.error("User contingent demo package was not found after creation for user contingent "
                        + userContingentID + " on org " + orgId + ".");
                throw new WorkflowException("Demo package was not created", 500);
            }

            // Only the first active demo package is returned, because the checks above allow at
            // most one per contingent.
            UsrCntngntPckg demoPackage = createdPackages.get(0);
            Logger.info("Started user contingent demo package " + demoPackage.getId() + " for user contingent "
                    + userContingentID + " on org " + orgId + "; valid until " + demoPackage.getNotValidAfter() + ".");
            return demoPackage;
        }
        catch(SQLException | ServiceException | ValidationException | SecSignException e)
        {
            // Only the listed checked exceptions are wrapped as status 500; the 400 and 500
            // WorkflowExceptions thrown inside the try reach the caller unchanged.
            throw new WorkflowException("Can't start demo month", 500, e);
        }
    }

    /**
     * Mirrors the checks of startDemo but answers false instead of throwing, so a caller can hide
     * the demo offer without handling errors.
     */
    public boolean isDemoStartable(@NotNull SecSignID secSignID, @NotNull Long orgId)
    {
        Objects.requireNonNull(secSignID, "Cannot check demo because secSignID is null");
        Objects.requireNonNull(orgId, "Cannot check demo because orgId is null");

        try
        {
            if(OrgManager.isTenant(orgId, connection))
            {
                return false;
            }
            // Only the number of active demo templates is checked here; the user type, runtime and
            // pay type checks of getSingleActiveDemoTemplate happen only in startDemo.
            if(cntngntTemplateService.getActiveDemoTemplates(orgId).size() != 1)
            {
                return false;
            }

            UserContingentBl userContingentBl = DaoFactory.getDao(UserContingentBl.class);
            UserContingent userContingent = userContingentBl.getManagedContingent(secSignID, connection);
            if(userContingent == null)
            {
                // A user without a managed contingent has neither a demo nor a bought package, so
                // the demo is startable.
                return true;
            }

            UserContingentPackageDao userContingentPackageDao = DaoFactory.getDao(UserContingentPackageDao.class);
            return !userContingentPackageDao.hasDemoPackages(userContingent.getId(), connection)
                    && !userContingentPackageDao.hasBoughtUserTypePackages(userContingent.getId(), connection);
        }
        catch(SQLException | SecSignException e)
        {
            // Database and lookup failures are logged and reported as not startable rather than
            // thrown.
            Logger.error(e, "Can't check if demo is startable");
            return false;
        }
    }

    @Nullable
    public UsrCntngntPckg getActiveDemoPackage(@NotNull SecSignID secSignID, @NotNull Long orgId) throws SQLException
    {
        Objects.requireNonNull(secSignID, "Cannot get active demo package because secSignID is null");
        Objects.requireNonNull(orgId, "Cannot get active demo package because orgId is null");

        // Tenant orgs never receive demo packages, so null is returned without any contingent
        // lookup.
        if(OrgManager.isTenant(secSignID.getOrgId(), connection))
        {
            return null;
        }

        UserContingentBl userContingentBl = DaoFactory.getDao(UserContingentBl.class);
        UserContingent userContingent = userContingentBl.getManagedContingent(secSignID, connection);
        if(userContingent == null)
        {
            return null;
        }

        List<UsrCntngntPckg> packages = DaoFactory.getDao(UserContingentPackageDao.class).findActiveDemoPackages(userContingent.getId(), connection);
        // Null when the contingent has no active demo package, otherwise the first one the DAO
        // returns.
        return packages.isEmpty() ? null : packages.get(0);
    }

    /**
     * Called by setPaymentUserType when a user type is assigned, so an active demo ends as soon as
     * a type is set for the contingent's admin.
     */
    public void deactivateDemoPackages(@NotNull Long userContingentID) throws WorkflowException
    {
        Objects.requireNonNull(userContingentID, "Cannot deactivate demo packages because userContingentId is null");

        try
        {
            Logger.info("Checking active demo packages to deactivate for user contingent " + userContingentID + ".");
            DaoFactory.getDao(UserContingentPackageDao.class).deactivateDemoPackages(userContingentID, connection);
        }
        catch(ValidationException | SQLException | ServiceException e)
        {
            // All listed failures become a 500 WorkflowException carrying the original as cause.
            throw new WorkflowException("Can't deactivate demo packages", 500, e);
        }
    }

    private final void processDemoPackageSchedule(@NotNull Long orgId) throws SQLException
    {
        Objects.requireNonNull(orgId, "Cannot process demo package schedule because orgId is null");

        UserContingentPackageDao userContingentPackageDao = DaoFactory.getDao(UserContingentPackageDao.class);
        // Demo packages the DAO selects as due for a reminder up to the cutoff from
        // DateUtils.addDays(7); the list is read once before any mail goes out.
        List<UsrCntngntPckg> expiringDemoPackages = userContingentPackageDao.findDemoPackagesForReminder(orgId, DateUtils.addDays(7), connection);
        Logger.info("Found " + expiringDemoPackages.size() + " active user contingent demo packages for expiry reminder on org " + orgId + ".");
        for(UsrCntngntPckg demoPackage : expiringDemoPackages)
        {
            // Each package has its own try so a failing mail or database call for one package is
            // logged and the loop goes on with the next.
            try
            {
                Logger.info("Sending expiry reminder for user contingent demo package " + demoPackage.getId() + " on org "
                        + orgId + "; valid until " + demoPackage.getNotValidAfter() + ".");
                sendDemoMail(demoPackage, EMailPatternKind.USER_CONTINGENT_DEMO_EXPIRES_SOON);
                // Marked only after sendDemoMail returned, and sendDemoMail throws when delivery
                // fails, so a failed reminder leaves the package unmarked; a contingent without
                // admin returns normally and is marked without a mail.
                userContingentPackageDao.markDemoReminderSent(demoPackage.getId(), connection);
            }
            catch(Exception e)
            {
                Logger.error(e, "Can't send expiry reminder for user contingent demo package " + demoPackage.getId() + " on org " + orgId);
            }
        }

        // Queried after the reminder loop, so a package can get a reminder and be deactivated in
        // the same run if the DAO selects it for both.
        List<UsrCntngntPckg> expiredDemoPackages = userContingentPackageDao.findExpiredDemoPackages(orgId, connection);
        Logger.info("Found " + expiredDemoPackages.size() + " expired active user contingent demo packages on org " + orgId + ".");
        for(UsrCntngntPckg demoPackage : expiredDemoPackages)
        {
            try
            {
                Logger.info("Deactivating expired user contingent demo package " + demoPackage.getId()
                        + " for user contingent " + demoPackage.getUserContingentId() + " on org " + orgId + ".");
                // Order is deactivate, strip the user type, then mail; if the type removal throws,
                // no expiry mail is sent, while the deactivation already made on the connection
                // stays.
                userContingentPackageDao.deactivatePackage(demoPackage.getId(), connection);
                removeUserTypeFromUserIfNecessary(demoPackage);
                sendDemoMail(demoPackage, EMailPatternKind.USER_CONTINGENT_DEMO_EXPIRED);
            }
            catch(Exception e)
            {
                Logger.error(e, "Can't deactivate expired user contingent demo package " + demoPackage.getId()
                        + " on org " + orgId);
            }
        }
    }

    private final void removeUserTypeFromUserIfNecessary(@NotNull UsrCntngntPckg expiredDemoPackage) throws SQLException,
    ServiceException, WorkflowException
    {
        Objects.requireNonNull(expiredDemoPackage, "Cannot remove demo user type because demoPackage is null");

        UserContingentBl userContingentBl = DaoFactory.getDao(UserContingentBl.class);
        // Loads the contingent named in the package; its admin is the user whose demo type may be
        // removed.
        UserContingent userContingent = userContingentBl.findById(expiredDemoPackage.getUserContingentId(), connection);
        // A contingent without an admin has no user holding the demo type, so nothing is removed
        // and no exception is raised.
        if(userContingent.getAdmin() == null)
        {
            Logger.warn("Cannot remove expired demo user type for package " + expiredDemoPackage.getId()
                    + " because user contingent " + userContingent.getId() + " has no admin.");
            return;
        }

        try
        {
            Long currentUserTypeId = paymentUserInfoService.getUserTypeId(userContingent.getAdmin(), expiredDemoPackage.getOrgId());
            // The type is removed only while the admin still holds the demo's type; for example,
            // demo type 5 with current type 7 keeps type 7 and only logs.
            if(expiredDemoPackage.getCntngntUserTypeId().equals(currentUserTypeId))
            {
                UserContingentPackageDao userContingentPackageDao = DaoFactory.getDao(UserContingentPackageDao.class);
                // A bought package for the same user type keeps the type and its groups, so the
                // demo expiry does not strip a type the user paid for.
                if(userContingentPackageDao.hasBoughtUserTypePackage(userContingent.getId(), expiredDemoPackage.getCntngntUserTypeId(), connection))
                {
                    Logger.info("Expired demo package " + expiredDemoPackage.getId() + " keeps user type "
                            + expiredDemoPackage.getCntngntUserTypeId() + " assigned because user contingent "
                            + userContingent.getId() + " has a valid bought package for the same user type.");
                    return;
                }

                Logger.info("Removing expired demo user type " + expiredDemoPackage.getCntngntUserTypeId()
                        + " from userIdId " + userContingent.getAdmin() + " on org " + expiredDemoPackage.getOrgId() + ".");
                // Type and groups are removed together; the groups are those
                // commonApiUserTypeService lists for removal of that type.
                paymentUserInfoService.removeUserType(userContingent.getAdmin(), expiredDemoPackage.getOrgId());
                removeUserGroups(userContingent.getAdmin(), expiredDemoPackage.getCntngntUserTypeId(), expiredDemoPackage.getOrgId());
            }
            else
            {
                Logger.info("Expired demo package " + expiredDemoPackage.getId()
                        + " did not remove user type because current user type is " + currentUserTypeId + ".");
            }
        }
        catch(SecSignException e)
        {
            // Failures of the type lookups become a 500 WorkflowException, which the schedule loop
            // catches and logs.
            throw new WorkflowException("Can't remove expired demo user type", 500, e);
        }
    }

    private final void sendDemoMail(@NotNull UsrCntngntPckg demoPackage, EMailPatternKind patternKind)
    throws ServiceException, SQLException, WorkflowException
    {
        Objects.requireNonNull(demoPackage, "Cannot send demo mail because demoPackage is null");

        UserContingentBl userContingentBl = DaoFactory.getDao(UserContingentBl.class);
        UserContingent userContingent = userContingentBl.findById(demoPackage.getUserContingentId(), connection);
        // Without an admin there is no recipient, so the method returns normally after a warning
        // instead of throwing.
        if(userContingent.getAdmin() == null)
        {
            Logger.warn("Cannot send demo mail for package " + demoPackage.getId()
                    + " because the user contingent has no admin");
            return;
        }

        // The admin's SecSign ID on the package's org supplies both the profile lookup and the
        // name shown in the mail.
        SecSignID secSignID = secSignIdService.findSecSignId(userContingent.getAdmin(), demoPackage.getOrgId());
        IdProfileTO contactRecord = usrPublicProfileService.getIdProfileTo(secSignID.getUserIdId());
        // The recipient address comes from the profile, with the SecSign ID passed as well for
        // TenantMigration.getUserEmail to use.
        String recipient = TenantMigration.getUserEmail(contactRecord, secSignID.getSecSignId());
        // A profile without language falls back to English for the mail and the product title.
        String locale = contactRecord.getLanguage() == null ? "en" : contactRecord.getLanguage();

        Map<String, String> values = new HashMap<>();
        // A new format per call; values are written as year-month-day for VALID_NOT_AFTER.
        DateFormat demoValidTillDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The demo's user type is required for the product title, so a package without one fails
        // here with a NullPointerException.
        Long userTypeId = Objects.requireNonNull(demoPackage.getCntngntUserTypeId(),
                "Cannot send demo mail because cntngntUserTypeId is null");
        String demoBookingProductTitle;
        try
        {
            // Only a locale equal to "de", ignoring case, selects the German title; every other
            // locale gets the English one, with the type name as fallback.
            demoBookingProductTitle = getUserTypeTitle(userTypeService.getUserType(userTypeId), "de".equalsIgnoreCase(locale));
        }
        catch(SecSignException e)
        {
            throw new ServiceException("Can't get demo user type title for package " + demoPackage.getId(), e);
        }

        // SECSIGNID and USER_NAME both carry the SecSign ID, so the mail templates can use either
        // placeholder.
        values.put("SECSIGNID", secSignID.getSecSignId());
        values.put("USER_NAME", secSignID.getSecSignId());
        values.put("VALID_NOT_AFTER", demoValidTillDateFormat.format(demoPackage.getNotValidAfter()));
        // The buy link points at the user contingent payment REST path built for the package's
        // org.
        values.put("USER_CONTINGENT_BUY_LINK", UrlBuilder.buildUrl(demoPackage.getOrgId(), "/rest/v2/UserContingentPayment"));
        values.put("USER_CONTINGENT_PRODUCT_TITLE", demoBookingProductTitle);
        values.put("ID_SERVER_SERVICE_NAME", LocalizerFactory.getTheme(demoPackage.getOrgId()).getServiceName(connection));

        try
        {
            // A send that returns false is turned into a ServiceException, so the reminder loop
            // does not mark the package as reminded.
            if(!EmailDelivery.create(patternKind, demoPackage.getOrgId())
                    .setRecipient(recipient)
                    .withParams(values)
                    .setLanguage(locale).send(connection))
            {
                throw new ServiceException("Demo mail was not sent for package " + demoPackage.getId());
            }
            Logger.info("Sent demo mail pattern " + patternKind + " for user contingent demo package "
                    + demoPackage.getId() + " to SecSign ID '" + secSignID.getSecSignId() + "'.");
        }
        catch(MailException e)
        {
            // Mail errors are rethrown as ServiceException with the package id, which the schedule
            // loops log per package.
            throw new ServiceException("Can't send demo mail for package " + demoPackage.getId(), e);
        }
    }

    /**
     * Sets the default user groups to the user
     */
    public void setUserGroups(@NotNull Long userIdId, @NotNull Long cntngntUserTypeId, @NotNull Long orgId)
    throws SQLException, ServiceException, ValidationException, SecSignException
    {
        Objects.requireNonNull(userIdId, "Can't set user groups because userIdId is null");
        Objects.requireNonNull(cntngntUserTypeId, "Can't set user groups because cntngntUserTypeId is null");
        Objects.requireNonNull(orgId, "Can't set user groups because orgId is null");

        // Group names come from the user type with the false flag, as opposed to the removal list
        // in removeUserGroups.
        List<String> userGroups = commonApiUserTypeService.findGroupNames(cntngntUserTypeId, false);
        Logger.info("Will set the following user groups to the userIdId " + userIdId + ": " + String.join(", ", userGroups));

        // Names are turned into group ids of this org before being added, so the same type can
        // grant different group ids per org.
        List<Long> userGroupsIDs = userGroupService.getUserGroupIds(userGroups, orgId);
        userGroupService.addUserGroups(userIdId, userGroupsIDs, orgId);
    }

    public void removeUserGroups(@NotNull Long userIdId, @NotNull Long cntngntUserTypeId,
                                 @NotNull Long orgId) throws SQLException, ServiceException, SecSignException
    {
        Objects.requireNonNull(userIdId, "Can't remove user groups because userIdId is null");
        Objects.requireNonNull(cntngntUserTypeId, "Can't remove user groups because cntngntUserTypeId is null");
        Objects.requireNonNull(orgId, "Can't remove user groups because orgId is null");

        // Uses the true flag, so the groups removed for a type can differ from those setUserGroups
        // adds.
        List<String> userGroups = commonApiUserTypeService.findGroupNames(cntngntUserTypeId, true);
        List<Long> userGroupsIDs = userGroupService.getUserGroupIds(userGroups, orgId);
        userGroupService.removeUserGroups(userIdId, userGroupsIDs, orgId);
    }

    @NotNull
    private final CntngntTemplate getSingleActiveDemoTemplate(@NotNull Long orgId) throws SecSignException, WorkflowException
    {
        Objects.requireNonNull(orgId, "Cannot get single active demo template because orgId is null");

        List<CntngntTemplate> templates = cntngntTemplateService.getActiveDemoTemplates(orgId);
        // Zero or several active demo templates are both a 400 error, so an org must configure
        // exactly one before a demo can start.
        if(templates.size() != 1)
        {
            Logger.warn("Expected exactly one active user contingent demo template for org " + orgId
                    + " but found " + templates.size() + ".");
            throw new WorkflowException("Expected exactly one active demo template but found " + templates.size(), 400);
        }

        CntngntTemplate template = templates.get(0);
        // The single template must name a user type, run monthly and have pay type DEMO; otherwise
        // a 400 error is raised and nothing is written.
        if(template.getCntngntUserTypeId() == null
                || !RuntimeType.MONTHLY.equals(template.getRuntime())
                || !PayType.DEMO.equals(template.getCntngntPayTypeId()))
        {
            Logger.warn("Active user contingent demo template " + template.getTemplateKey() + " on org " + orgId
                    + " is invalid. UserType=" + template.getCntngntUserTypeId()
                    + ", runtime=" + template.getRuntime()
                    + ", payType=" + template.getCntngntPayTypeId() + ".");
            throw new WorkflowException("Demo template is invalid", 400);
        }

        return template;
    }

    /**
     * Creates a new UserContingent or returns the existing one
     * for the user or the tenant.
     *
     * If both userName and tenantId are given null it will throw a exception
     *
     * @param userName is the user for whom the user contingent is to be created
     * @param tenantId is the tenant for whom the user contingent is to be created
     * @param orgId is the main org
     * @return the id of the user contingent
     */
    @NotNull
    public Long fetchUserContingent(@Nullable String userName,
                                    @Nullable Long tenantId,
                                    @NotNull Long orgId)
    throws WorkflowException, SQLException, ServiceException
    {
        // At least one of userName and tenantId must be set; if both are, the tenant path below is
        // taken and userName is ignored.
        if(userName == null)
        {
            if(tenantId == null)
            {
                throw new WorkflowException("username or tenantid is not given", 400);
            }
        }
        Objects.requireNonNull(orgId, "Can't get or create user contingent because orgId is null");

        UserContingentBl userContingentBl = DaoFactory.getDao(UserContingentBl.class);
        SecSignID signID = null;
        Long adminID = null;

        UserContingent userContingent;
        // Only the user path resolves a SecSign ID; on the tenant path signID and adminID stay
        // null, so the contingent gets no admin and nobody is assigned.
        if(tenantId == null)
        {
            signID = secSignIdService.findSecSignId(userName, orgId, true);
            adminID = signID.getUserIdId();
            userContingent = userContingentBl.getManagedContingent(signID, connection);
        }
        else
        {
            userContingent = userContingentBl.findByTenantId(tenantId, connection);
        }

        if(userContingent == null)
        {
            Logger.debug("Creating new user contingent for " + (signID != null ? "user \"" + signID.getSecSignId() + '"' : "tenant " + tenantId));

            // create new contingent
            userContingent = new UserContingent();
            // Null on the tenant path, which leaves tenant contingents without an admin.
            userContingent.setAdmin(adminID);
            userContingent.setOrgId(orgId);
            userContingent.setDateCreated(new Date());
            userContingent.setConfirmRequired(true);
            // The invite code is generated before the insert so the new row is stored complete.
            userContingent.setInvitecode(userContingentBl.generateInviteCode(connection));
            userContingent.setTenantId(tenantId);

            try
            {
                userContingentBl.insert(userContingent, connection);
            }
            catch(Exception e)
            {
                // Any insert failure, checked or not, is wrapped with its message as a
                // WorkflowException.
                throw new WorkflowException("Can't create new contingent: " + e.getMessage(), e);
            }

            // Only user contingents get a member assignment; tenant contingents are re-read by
            // tenant id without one.
            if(signID != null)
            {
                // add user to new contingent
                UsrCntngntAssignBl usrCntngntAssignBl = DaoFactory.getDao(UsrCntngntAssignBl.class);
                UsrCntngntAssign usrCntngntAssign = usrCntngntAssignBl.findByUserIdId(signID.getUserIdId(), connection);
                // check if user is already assigned to a user contingent
                if(usrCntngntAssign != null)
                {
                    UserContingent userContingent2
                            = userContingentBl.findById(usrCntngntAssign.getUserContingentId(), connection);

                    SecSignID signID2 = secSignIdService.findSecSignId(userContingent2.getAdmin(), orgId);
                    Logger.warn("The user is already assigned to a user contingent (UserContingentId "
                                     + usrCntngntAssign.getUserContingentId() + ") managed by user \""
                                     + signID2.getSecSignId() + "\". A user can only be assigned to exactly one contingent. Will not assign the user to its own contingent.");
                    // do not add the user to contingent since he is already in one and a user can only be in one
                }
                else
                {

                    // The assignment is stored as confirmed, so the user counts as a member at
                    // once.
                    UsrCntngntAssign usrCntngntAssign2 = new UsrCntngntAssign();
                    usrCntngntAssign2.setUserIdID(signID.getUserIdId());
                    usrCntngntAssign2.setUserContingentId(userContingent.getId());
                    usrCntngntAssign2.setConfirmed(true);
                    try
                    {
                        usrCntngntAssignBl.insert(usrCntngntAssign2, connection);
                    }
                    catch(Exception e)
                    {
                        throw new WorkflowException("Can't insert user into new contingent: " + e.getMessage(), e);
                    }
                }

                // get the new user contingent
                userContingent = userContingentBl.getManagedContingent(signID, connection);
            }
            else
            {
                // get the new user contingent
                userContingent = userContingentBl.findByTenantId(tenantId, connection);
            }

            // make sure we got the user contingent
            if(userContingent == null)
            {
                // The contingent is re-read after creation rather than taken from the inserted
                // object; a null re-read means the insert could not be found and yields status
                // 500.
                throw new WorkflowException("Can't get the newly created user contignent", 500);
            }
        }
        else
        {
            // An existing contingent is reused as found; only the user's missing assignment is
            // added.
            Logger.debug("Updating user contingent for " + (signID != null ? "user \"" + signID.getSecSignId() + '"' : "tenant " + tenantId));

            Long contingentId = userContingent.getId();

            if(signID != null)
            {
                // if the user is not assigned to any contingent, add him to this one
                UsrCntngntAssignBl usrCntngntAssignBl = DaoFactory.getDao(UsrCntngntAssignBl.class);
                // Only a user who has no assignment at all is added here; membership in another
                // contingent is left unchanged.
                UsrCntngntAssign usrCntngntAssign = usrCntngntAssignBl.findByUserIdId(signID.getUserIdId(), connection);
                // check if user is already assigned to a user contingent
                if(usrCntngntAssign == null)
                {
                    Logger.info("The user is currently not assigned to any contingent so we assign him to his own contingent");
                    UsrCntngntAssign usrCntngntAssign2 = new UsrCntngntAssign();
                    usrCntngntAssign2.setUserIdID(signID.getUserIdId());
                    usrCntngntAssign2.setUserContingentId(contingentId);
                    usrCntngntAssign2.setConfirmed(true);
                    try
                    {
                        usrCntngntAssignBl.insert(usrCntngntAssign2, connection);
                    }
                    catch(Exception e)
                    {
                        throw new WorkflowException("Can't insert user into new contingent: " + e.getMessage(), e);
                    }
                }
            }

            // Returns the id of the existing contingent without re-reading it.
            return contingentId;
        }

        return userContingent.getId();
    }

    /**
     * Assigns the user type to the user as {@link #assignUserType} does, with the contingent
     * packages of the type valid from the given date.
     */
    public void assignContingent(Long modifiedbyid, SecSignID secsignidobj, Long userTypeId, Date validFrom, Long orgId)
    throws ServiceException, SQLException, WorkflowException, ContingencyException
    {
        // Pure delegation; all checks, writes and side effects are those of assignUserType.
        assignUserType(modifiedbyid, secsignidobj, userTypeId, validFrom, orgId);
    }

    public void assignUserType( Long modifiedbyid,
                                SecSignID secsignidobj, Long userTypeId, Date notValidAfter, Long orgId)
    throws ServiceException, SQLException, WorkflowException, ContingencyException
    {
        ContingentUserType userType;
        List<CntngntTemplate> contingentTemplates;
        try
        {
            // Both lookups run before any write, so an unknown user type fails with status 500 and
            // nothing is stored.
            userType = userTypeService.getUserType(userTypeId);
            contingentTemplates = cntngntTemplateService.findTemplatesByUserType(userTypeId, orgId);
        }
        catch(SecSignException e)
        {
            throw new WorkflowException("Can't get user type with id " + userTypeId, 500, e);
        }

        Logger.info("Will assign user type " + userType.getName()
                         + " (" + userType.getId()
                         + ") to user " + secsignidobj.getSecSignId()
                         + " on orgId " + orgId);

        // check if org is tenant
        boolean orgIsTenant = OrgManager.isTenant(orgId, connection);

        // On a main org a new contingent is always created with the user as admin, without looking
        // for an existing one, and one package is added per template of the user type.
        if(orgIsTenant == false)
        {
            Logger.info("Assigning " + contingentTemplates.size() + " Contingent Templates to User Contingent.");
            UserContingentBl userContingentBl = DaoFactory.getDao(UserContingentBl.class);
            UserContingent userContingent = new UserContingent();
            userContingent.setAdmin(secsignidobj.getUserIdId());
            userContingent.setOrgId(orgId);
            userContingent.setDateCreated(new Date());
            userContingent.setCreatedBy(modifiedbyid);
            userContingent.setConfirmRequired(true);
            // The invite code is generated before the insert, as in fetchUserContingent.
            userContingent.setInvitecode(userContingentBl.generateInviteCode(connection));

            try
            {
                userContingentBl.insert(userContingent, connection);
            }
            catch(Exception e)
            {
                throw new WorkflowException("Can't create new contingent: " + e.getMessage(), e);
            }

            // The assignment uses the id of the contingent object just inserted, so that insert
            // must have set the id.
            UsrCntngntAssign userContAssign = new UsrCntngntAssign();
            userContAssign.setUserIdID(secsignidobj.getUserIdId());
            userContAssign.setUserContingentId(userContingent.getId());
            userContAssign.setConfirmed(true);

            try
            {
                UsrCntngntAssignBl usrCntngntAssignBl = DaoFactory.getDao(UsrCntngntAssignBl.class);
                usrCntngntAssignBl.insert(userContAssign, connection);
            }
            catch(Exception e)
            {
                throw new WorkflowException("Can't insert user into new contingent: " + e.getMessage(), e);
            }

            // Re-read through the managed-contingent lookup; the packages below are linked to the
            // id of this re-read contingent, and a null result yields status 500.
            UserContingent newContingent = userContingentBl.getManagedContingent(secsignidobj, connection);
            if(newContingent == null)
            {
                throw new WorkflowException("Can't get newly created user contigent", 500);
            }

            // each contingent template is assigned to the user contingent as a package
            for(CntngntTemplate cntngntTemplate : contingentTemplates)
            {
                // Each template becomes one package of quantity 1 with the given notValidAfter;
                // with no templates for the type, the contingent has no packages.
                UserContingentPackageDao.insertPackage(cntngntTemplate,
                                                       userType.getName(),
                                                       null,
                                                       secsignidobj.getUserIdId(),
                                                       orgId,
                                                       null,
                                                       null,
                                                       null,
                                                       1,
                                                       newContingent.getId(),
                                                       notValidAfter,
                                                       connection);
            }
        }
        else
        {
            // Tenant orgs get no new contingent or packages; only the tenant limit for the user
            // type is enforced.
            Logger.info("Will not assign Contingent Templates to User Contingent " + "because its a tenant and the tenant already has the contingent assigned.");

            try
            {
                // check if we reached the maximum
                if(tenantUserRestrictionService.existsForOrg(orgId))
                {
                    // Limits apply only when the org has tenant restrictions; otherwise the user
                    // type is assigned without a cap.
                    int max = tenantUserRestrictionService.getMaxCount(orgId, userTypeId);
                    // count the amount of users that this tenant has with the given user type
                    int currentUser = paymentUserInfoService.countUsers(orgId, userTypeId);
                    // The count is taken before this user's type is set, so it excludes the new
                    // user; for example, max 3 with 3 users is refused and max 3 with 2 is
                    // allowed, while max 0 refuses every assignment.
                    if(max <= currentUser)
                    {
                        throw new ContingencyException("Can't invite new user with user type "
                                                               + userType.getName() + " because the maximum is " + max
                                                               + " and the tenant already has " + currentUser + " users of this type.");
                    }
                    else
                    {
                        Logger.info("The current TenantUserRestriction for user type " + userType.getName() + " is " + max
                                         + " and the tenant has " + currentUser + " users of this type. This invite is allowed.");
                    }
                }
                else
                {
                    // if we don't have a TenantUserRestriction for this tenant then just invite it without restriction
                    Logger.info("There is no TenantUserRestriction set for this tenant.");
                }
            }
            catch(SecSignException e)
            {
                throw new WorkflowException("Can't check TenantUserRestriction", 500, e);
            }
        }
        // Both the main-org and tenant paths reach this point; the type is stored first, then the
        // groups of that type are added.
        try
        {
            // add usertype to userid
            Logger.info("Setting PaymentUserInfo.cntngntUserTypeId for this user to "
                             + userTypeService.getUserType(userTypeId).getName()
                             + '(' + userTypeId + ')');
            paymentUserInfoService.setUserType(userTypeId, secsignidobj.getUserIdId(), orgId);
        }
        catch(SecSignException e)
        {
            throw new WorkflowException("Can't set payment user info", 500, e);
        }

        // add user groups to new user
        Logger.info("Assigning user groups to user");
        try
        {
            // Validation and lookup errors from adding groups become a 500 WorkflowException; the
            // contingent, packages and type written above remain on the connection.
            setUserGroups(secsignidobj.getUserIdId(), userTypeId, orgId);
        }
        catch(ValidationException | SecSignException e)
        {
            throw new WorkflowException("Can't add user groups to new user", 500, e);
        }
    }

    /**
     * Checks if the user type of the user uses the starter contingent
     *
     * @param userIdID is the ID of the user that should be checked
     * @param orgId    is the org where the user is and the contingent is located at
     * @return returns true iff the user belongs to a UserType that uses the workflow starter course
     */
    public boolean usesStarterContingent(@NotNull Long userIdID, @NotNull Long orgId)
    throws WorkflowException
    {
        Objects.requireNonNull(userIdID, "Can't check if user type of user uses the starter contingent because useridid is null");
        Objects.requireNonNull(orgId, "Can't check if user type of user uses the starter contingent because orgId is null");

        try
        {
            Long cntngntUserTypeId;
            // A user without a contingent user type never uses the starter contingent.
            cntngntUserTypeId = paymentUserInfoService.getUserTypeId(userIdID, orgId);
            if(cntngntUserTypeId == null)
            {
                return false;
            }

            // Boolean.TRUE.equals treats a missing flag on the type as false.
            boolean result = (Boolean.TRUE.equals(userTypeService.getUserType(cntngntUserTypeId).getUsesStarterContingent()));
            if(result)
            {
                Logger.info("The user with useridid " + userIdID
                                 + " has contingent user type "
                                 + userTypeService.getUserType(cntngntUserTypeId).getName()
                                 + '(' + cntngntUserTypeId + ')' + " which uses the workflow starter contingent.");
            }
            return result;
        }
        catch(SecSignException e)
        {
            throw new WorkflowException("Can't check if user type of user uses the starter contingent", e);
        }
    }

    /**
     * The user whose contingent an action of the user on the portfolio is charged to: the portfolio's effective
     * starter when the user is null (external) or uses the starter contingent, else the user.
     */
    @Nullable
    public Long resolveContingentUser(@NotNull WorkflPortfolio portfolio, @Nullable Long userIdId) throws WorkflowException
    {
        // The null check comes first, so usesStarterContingent is never called with a null user;
        // for example, an external action (null) or a starter-contingent user is charged to the
        // portfolio's effective starter, any other user to themselves.
        if (userIdId == null || usesStarterContingent(userIdId, portfolio.getOrgId()))
        {
            return portfolio.getEffectiveStarter();
        }
        return userIdId;
    }

    /**
     * Creates a map of the template's attributes together with the localized product name, price string and
     * description.
     */
    public Map<String, Object> buildTemplateAttributes(
            final CntngntTemplate cntngntTemplate,
            final String language,
            final Long orgId)
    throws WorkflowException
    {
        // Starts from the template's attribute map, to which the computed entries below are added
        // or overwritten.
        final Map<String, Object> map = AbstractDao.toAttributeMap(cntngntTemplate, cntngntTemplate.defAttributes(), false, true, false);
        // The product name uses the German title only for language "de", ignoring case, and can be
        // null since getTitle has no fallback.
        map.put("productname", getTitle(cntngntTemplate, "de".equalsIgnoreCase(language)));
        // formatting the price type
        String priceType = "";
        // Monthly and yearly runtimes append a translated label after a space; any other runtime
        // adds no label.
        if(cntngntTemplate.getRuntime().equals(RuntimeType.MONTHLY))
        {
            priceType += ' ' + new OrgTheme(orgId).translate("71000748", null, language, true);
        }
        else if(cntngntTemplate.getRuntime().equals(RuntimeType.YEARLY))
        {
            priceType += ' ' + new OrgTheme(orgId).translate("71000749", null, language, true);
        }

        // formatting the optional setup fee
        if(cntngntTemplate.getSetupFeeAmount() != null && cntngntTemplate.getSetupFeeAmount().intValue() > 0)
        {
            priceType += " + "
                    + StripeApi.formatPrice(cntngntTemplate.getSetupFeeAmount().intValue(), cntngntTemplate.getPriceCurrency())
                    + ' ' + new OrgTheme(orgId).translate("71000750", null, language, true);
        }
        // formatting the amount of money with the currency symbol
        map.put("pricestring", StripeApi.formatPrice(cntngntTemplate.getPriceAmount().intValue(), cntngntTemplate.getPriceCurrency()) + priceType);

        // choosing the description based on language
        map.put("description", getDescription(cntngntTemplate, "de".equalsIgnoreCase(language)));

        // descriptions starting with '[' are JSON arrays and get parsed into lists
        String descriptionGerman = (String) map.get("descriptiongerman");
        // A German description starting with '[' is replaced by the list from the parsed result's
        // "array" entry; a parse error becomes a WorkflowException.
        if(descriptionGerman != null && descriptionGerman.startsWith("["))
        {
            try
            {
                map.put("descriptiongerman", JsonParser.parse(descriptionGerman).getArray("array").toList());
            }
            catch(JsonParseException e)
            {
                throw new WorkflowException("Can't parse description", e);
            }
        }

        String descriptionEnglish = (String) map.get("descriptionenglish");
        // The English description gets the same treatment as the German one, independently of it.
        if(descriptionEnglish != null && descriptionEnglish.startsWith("["))
        {
            try
            {
                map.put("descriptionenglish", JsonParser.parse(descriptionEnglish).getArray("array").toList());
            }
            catch(JsonParseException e)
            {
                throw new WorkflowException("Can't parse description", e);
            }
        }

        return map;
    }

    /**
     * Regenerates the invite code of the user contingent managed by the given user.
     *
     * @throws WorkflowException If the user manages no user contingent
     */
    public void regenerateInviteCode(SecSignID manager) throws SQLException, WorkflowException, ServiceException
    {
        Objects.requireNonNull(manager, "Can't regenerate invite code because the manager is null");

        UserContingentBl userContingentBl = DaoFactory.getDao(UserContingentBl.class);

        UserContingent userContingent = userContingentBl.getManagedContingent(manager, connection);
        // A user who manages no contingent is refused with status 403, and no code changes.
        if(userContingent == null)
        {
            throw new WorkflowException("User '" + manager + "' got no user contingent to manage.", 403);
        }
        userContingentBl.regenerateInviteCode(userContingent.getId(), connection);
    }

    /**
     * Resolves the API bindings of the user groups, sorted and deduplicated case-insensitively by package key,
     * so the order of the user groups does not matter.
     */
    @NotNull
    public List<ApiBindingRegistry.ResolvedApiBinding> getApiDefaultUserGroups(
            @NotNull String userTypeName,
            @NotNull List<String> userTypeUserGroups
    ) throws WorkflowException
    {
        Objects.requireNonNull(userTypeName, "userTypeName is null");
        Objects.requireNonNull(userTypeUserGroups, "userGroupNames is null");

        List<ApiBindingRegistry.ResolvedApiBinding> combinedUserGroups
                = ApiBindingRegistry.findAllByUserGroups(userTypeUserGroups);

        // Sorting by lowercased package key makes the result order independent of the order of the
        // user groups.
        List<ApiBindingRegistry.ResolvedApiBinding> result = combinedUserGroups.stream()
                .sorted(Comparator.comparing(binding -> binding.getPackageKey().toLowerCase()))
                .collect(Collectors.toList());

        // Insertion order keeps the sorted order, and putIfAbsent keeps the first binding per
        // lowercased key; as the sort is stable, for keys equal but for case the one earlier in
        // the registry's list is kept.
        Map<String, ApiBindingRegistry.ResolvedApiBinding> resultBindingsByKey = new LinkedHashMap<>();
        for(ApiBindingRegistry.ResolvedApiBinding resolvedBinding : result)
        {
            String dedupKey = resolvedBinding.getPackageKey().toLowerCase();
            resultBindingsByKey.putIfAbsent(dedupKey, resolvedBinding);
        }

        result = new ArrayList<>(resultBindingsByKey.values());

        // An API user type must resolve to at least one binding; none is a 400 error naming the
        // type.
        if(result.isEmpty())
        {
            throw new WorkflowException("API user type '" + userTypeName
                                                + "' has no API default user group. Assign at least one default user group annotated with @APIDefaultUserGroup.",
                                        400);
        }

        return result;
    }

    /**
     * Maps a user type to the package bindings that must be added to an API token.
     */
    @NotNull
    public List<PortalApiGroup> getApiPackageBindings(@NotNull String userTypeName, @NotNull List<String> userTypeUserGroups)
    throws WorkflowException
    {
        Objects.requireNonNull(userTypeName, "userTypeName is null");
        Objects.requireNonNull(userTypeUserGroups, "userGroupNames is null");

        List<ApiBindingRegistry.ResolvedApiBinding> resolvedBindings = getApiDefaultUserGroups(userTypeName, userTypeUserGroups);
        Map<String, PortalApiGroup> packages = new LinkedHashMap<>();

        for(ApiBindingRegistry.ResolvedApiBinding binding : resolvedBindings)
        {
            // A package key without a matching PortalApiGroup is a 400 error, so one unknown key
            // fails the whole list.
            PortalApiGroup apiPackage = PortalApiGroup.fromId(binding.getPackageKey());
            if(apiPackage == null)
            {
                throw new WorkflowException("API user type '" + userTypeName
                                                    + "' references unknown API package key '" + binding.getPackageKey()
                                                    + "'.", 400);
            }
            // Different bindings that map to the same package id yield it once, kept at the
            // position of its first binding.
            packages.putIfAbsent(apiPackage.getId(), apiPackage);
        }

        return new ArrayList<>(packages.values());
    }

    /**
     * Builds a deterministic composite package key out of resolved API spec bindings.
     */
    @NotNull
    public String buildCompositePackageKey(@NotNull List<ApiBindingRegistry.ResolvedApiBinding> apiSpecBindings)
    {
        Objects.requireNonNull(apiSpecBindings, "apiSpecBindings is null");
        if(apiSpecBindings.isEmpty())
        {
            throw new IllegalArgumentException("Cannot build composite package key from an empty binding list");
        }
        // Keys are joined with "_" in list order, so ["a", "b"] gives "a_b" and a single binding
        // gives its own key; the same input order gives the same key.
        return apiSpecBindings.stream().map(ApiBindingRegistry.ResolvedApiBinding::getPackageKey)
                .collect(Collectors.joining("_"));
    }

    @NotNull
    public static String getUserTypeTitle(@NotNull ContingentUserType userType, boolean lang_de)
    {
        Objects.requireNonNull(userType, "Can't get title because userType is null");

        // Picks the title for the language and falls back to the type's name, then to an empty
        // string, so the result is never null.
        String title = lang_de ? userType.getTitleGerman() : userType.getTitleEnglish();
        if(title == null || title.isEmpty())
        {
            title = userType.getName() != null ? userType.getName() : "";
        }

        return title;
    }

    public static String getTitle(@NotNull CntngntTemplate cntngntTemplate, boolean lang_de)
    {
        Objects.requireNonNull(cntngntTemplate, "Can't get title because template is null");

        // Unlike getUserTypeTitle there is no fallback, so a missing title in the chosen language
        // returns null.
        return lang_de ? cntngntTemplate.getTitleGerman() : cntngntTemplate.getTitleEnglish();
    }

    public static String getDescription(@NotNull CntngntTemplate cntngntTemplate, boolean lang_de)
    {
        Objects.requireNonNull(cntngntTemplate, "Can't get description because template is null");

        // Chooses the German or English description with no fallback, so the result can be null.
        return lang_de ? cntngntTemplate.getDescriptionGerman() : cntngntTemplate.getDescriptionEnglish();
    }

    /**
     * Sets or removes the payment user type of the user. When a type is set, active demo packages of the user's
     * contingent are deactivated. If manuallyAssignedByAdmin is set, the user groups of the old user type are
     * removed and those of the new one are added.
     */
    public void setPaymentUserType(@NotNull SecSignID secSignID,
                                   @Nullable Long cntngntUserTypeId,
                                   boolean manuallyAssignedByAdmin)
    throws WorkflowException
    {
        Objects.requireNonNull(secSignID, "Can't set payment user type because secSignID is null");

        try
        {
            // The old type is read before any change so its groups can still be removed below.
            Long oldCntngntUserTypeId = paymentUserInfoService.getUserTypeId(secSignID.getUserIdId(), secSignID.getOrgId());
            // Removing the type leaves demo packages untouched; only setting a type deactivates
            // them.
            if(cntngntUserTypeId == null)
            {
                // remove the contingent user type of the user
                paymentUserInfoService.removeUserType(secSignID.getUserIdId(), secSignID.getOrgId());
            }
            else
            {
                Logger.info("Setting payment user type for SecSign ID '" + secSignID.getSecSignId()
                        + "' from " + oldCntngntUserTypeId + " to " + cntngntUserTypeId + " on org " + secSignID.getOrgId() + ".");
                paymentUserInfoService.setUserType(cntngntUserTypeId, secSignID.getUserIdId(), secSignID.getOrgId());

                // Only the contingent this user manages is considered; a user who manages none has
                // no demo packages deactivated.
                UserContingent userContingent = DaoFactory.getDao(UserContingentBl.class).getManagedContingent(secSignID, connection);
                if(userContingent != null)
                {
                    Logger.info("A payment user type was assigned to user contingent " + userContingent.getId()
                            + "; active demo packages will be deactivated if present.");
                    // deactivateDemoPackages already wraps its failures as WorkflowException,
                    // which passes through the catch below unchanged.
                    deactivateDemoPackages(userContingent.getId());
                }
            }
            // Groups change only on manual admin assignment; otherwise the user keeps the groups
            // of the old type.
            if(manuallyAssignedByAdmin)
            {
                // Old groups are removed before the new ones are added, so groups both types share
                // end up present; when old and new type are the same, their groups are removed and
                // added again.
                if(oldCntngntUserTypeId != null)
                {
                    // remove user groups from old user type
                    removeUserGroups(secSignID.getUserIdId(), oldCntngntUserTypeId, secSignID.getOrgId());
                }
                if(cntngntUserTypeId != null)
                {
                    // set user groups for new user type
                    setUserGroups(secSignID.getUserIdId(), cntngntUserTypeId, secSignID.getOrgId());
                }
            }
        }
        catch(SecSignException | ValidationException | SQLException | ServiceException e)
        {
            throw new WorkflowException("Can't set user type", 500, e);
        }
    }

    /**
     * This returns the user types of the org along with the count of used user types
     * and their maximum if there is a tenant user restriction.
     *
     * @return a map with beans that contain the usertype, title (based on language), the count of used user types and their maximum (with unlimited string as maximum)
     */
    @NotNull
    public Map<String, Object> getTenantUserRestrictions(@NotNull Long tenantOrgId,
                                                         @NotNull String unlimitedLabel,
                                                         boolean lang_de)
    throws WorkflowException
    {
        Objects.requireNonNull(tenantOrgId, "Can't set tenant user restri because tenantOrgId is null");
        Objects.requireNonNull(unlimitedLabel, "Can't set tenant user restri because localizedUnlimited is null");

        try
        {
            // get all user types
            List<ContingentUserType> userTypes = userTypeService.findByOrgId(tenantOrgId);

            // bool if tenant user restrictions have been set
            boolean contingentsAreSet = tenantUserRestrictionService.existsForOrg(tenantOrgId);

            // create output map
            Map<String, Object> beanMap = new LinkedHashMap<>();
            // Beans are keyed by type name in the order findByOrgId returns them; two types with
            // the same name leave only the later bean.
            for(ContingentUserType userType : userTypes)
            {
                // count the amount of users for the current user type
                int currentUserTypeCount = paymentUserInfoService.countUsers(tenantOrgId, userType.getId());

                Map<String, Object> bean = new HashMap<>();
                bean.put("name", userType.getName());
                bean.put("title", getUserTypeTitle(userType, lang_de));
                // Counts and limits are stored as strings, matching the unlimited label the same
                // entries can hold.
                bean.put("count", String.valueOf(currentUserTypeCount));
                bean.put("isapiuser", userType.getApiUser());

                // Restrictions are checked once for the whole org; when set, every user type gets
                // its own getMaxCount value, even a type without its own limit.
                if(contingentsAreSet) // fetch the tenant restriction limit for the current user type
                {
                    int tenantUserRestrictionLimit = tenantUserRestrictionService.getMaxCount(tenantOrgId, userType.getId());
                    bean.put("max", String.valueOf(tenantUserRestrictionLimit));
                    bean.put("maxcount", String.valueOf(tenantUserRestrictionLimit));
                }
                else
                {
                    // Without restrictions, "max" shows the given label for display while
                    // "maxcount" stays empty.
                    bean.put("max", unlimitedLabel);
                    bean.put("maxcount", "");
                }

                beanMap.put(userType.getName(), bean);
            }
            return beanMap;
        }
        catch(SecSignException e)
        {
            throw new WorkflowException("Can't check TenantUserRestriction", 500, e);
        }
    }

    @Nullable
    public static Integer parseTenantUserRestrictionLimit(@NotNull ContingentUserType userType,
                                                          @Nullable String rawMax)
    throws WorkflowException
    {
        Objects.requireNonNull(userType, "Cannot get tenant user restriction limit because userType is null");

        // A null or blank value returns null instead of a limit.
        if(rawMax == null || rawMax.trim().isEmpty())
        {
            return null;
        }

        try
        {
            // The value is trimmed first, so " 5 " gives 5; a negative number such as -1 is a 400
            // error.
            int maxCount = Integer.parseInt(rawMax.trim());
            if(maxCount < 0)
            {
                throw new WorkflowException(
                        "Tenant user restriction for user type '" + userType.getName() + "' must be empty or non-negative",
                        400);
            }
            // The WorkflowException thrown above is not a NumberFormatException, so it leaves the
            // try block unchanged.
            return maxCount;
        }
        catch(NumberFormatException e)
        {
            // Non-numeric input and numbers beyond the int range both end here as a 400 error with
            // the same message, the parse error kept as cause.
            throw new WorkflowException(
                    "Tenant user restriction for user type '" + userType.getName() + "' must be empty or non-negative",
                    400, e);
        }
    }

}
