/*
 * Serves the organization REST resource: reads, creates, updates and deletes organizations and
 * tenants, and renders the results as HTML. Each GET, POST and DELETE handler picks a private
 * method from the path segments, and that method stores its result in the shared responseData map.
 * The render method later reads that map and chooses the detail view or the list view. Creation
 * and update share helpers that each read request parameters: createOrganizationRecord,
 * applyBaseUrl, saveOrganizationUsers and applyOrgRestriction. Creation then sets up user types,
 * the first admin and optional tenant features. Update finishes by clearing the permission, org
 * and tenant caches. Each routed method calls requirePermission before doing any work.
 */
package welroren.secsignerext;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Org;
import welroren.bo.OrgConfig;
import welroren.bo.OrgRestriction;
import welroren.mobile.bo.ContactDirConfig;
import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.TenantUserRestri;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserGroup;

/**
 * This rest service handles all calls regarding organization used by the
 * related resources.
 *
 */
public class OrganizationResource extends LoginStepBase {

	/**
	 * Routes GET requests in a fixed order of checks, and the first match wins. The usertypes
	 * check comes before the generic id branch, so "/usertypes" is never parsed as an id. Any path
	 * that contains a "tenantconfig" segment is handled before the "<id>/tenantuserrestri" case.
	 * For example, "/5/UserGroup" reaches the generic branch and returns the details of org 5 with
	 * its user groups included. A request with no segments returns the list of organizations.
	 */
	@Override
	protected void doGet(RequestContext secService, Connection conn)
			throws SQLException, ServiceException, WorkflowException {
		// When isOrgOfCurrentUser rejects the session org, only two reads are routed, and both
		// work on the session org itself. "/tenantuserrestri" returns its tenant user
		// restrictions, and every other path returns its details without user groups.
		if(!secService.isOrgOfCurrentUser(getOrgId(), conn)) {
			if(hasPathSegments() && (getPathSegmentCount() == 1 && "tenantuserrestri".equals(getPathSegment(0)))) {
				responseData = getTenantUserRestri(getOrgId(), secService, conn);
			} else {
				responseData = getOrganizationDetails(getOrgId(), false, secService, conn);
			}
		} else if(hasPathSegments() && (getPathSegmentCount() == 1 && "usertypes".equals(getPathSegment(0)))) {
			responseData = getUserTypes(secService, conn);
		} else if(hasPathSegment("tenantconfig")) {
			// "/tenantconfig" alone lists the attributes of the session org. A longer path such as
			// "/7/tenantconfig" takes the first segment as the org id.
			if(getPathSegmentCount() == 1) {
				responseData = getChildOrganizations();
			} else {
				responseData = getOrganizationsOfParent(getPathSegmentAsLong(0));
			}
		} else if(hasPathSegments() && (getPathSegmentCount() == 2 && "tenantuserrestri".equals(getPathSegment(1)))) {
			responseData = getTenantUserRestri(getPathSegmentAsLong(0), secService, conn);
		} else if(hasPathSegments()) {
            responseData = getOrganizationDetails(getPathSegmentAsLong(0), hasPathSegment("UserGroup"), secService, conn);
        } else {
            responseData = getOrganizationList(secService, conn);
        }
	}
	
	/**
	 * Passes two values to getTenantUserRestrictions. The first is the localized text for the same
	 * key that getOrganizationDetails shows when no user maximum is set. The second is a flag that
	 * is true when the request language is "de", compared without regard to case.
	 */
	private final Map<String,Object> getTenantUserRestri(Long tenantOrgId, RequestContext secService, Connection conn) throws WorkflowException {
		requirePermission("welroren.secsignid.rest.v1.Organization.getTenantUserRestri");
		final String limitless = localize("71000566");
		final boolean langIsDE = "de".equalsIgnoreCase(getLanguage());
		return ServiceLocator.getInstance()
			.getUserContingentManager()
			.getTenantUserRestrictions(tenantOrgId,limitless,langIsDE);
	}

	/**
	 * Builds a map keyed by user type name, in the order returned by findByOrgId for the session
	 * org. Each value holds the name and the API-user flag. If two types share a name, the later
	 * one replaces the earlier one. A SecSignException from the lookup becomes a 500
	 * WorkflowException.
	 */
	private final Map<String, Object> getUserTypes(RequestContext secService, Connection conn) throws WorkflowException {
		requirePermission("welroren.secsignid.rest.v1.Organization.getOrganizationDetails");

		ServiceLocator sreg = ServiceLocator.getInstance();
		UserTypeService uts = sreg.getUserTypeService();

		// get the usertypes of our org
		try {
			List<ContingentUserType> userTypes = uts.findByOrgId(getOrgId());
			Map<String, Object> dto = new LinkedHashMap<>();
			for(ContingentUserType cut : userTypes) {
				Map<String, Object> osubDto = new HashMap<>();
				osubDto.put("name", cut.getName());
				osubDto.put("isapiuser", cut.getApiUser());
				dto.put(cut.getName(), osubDto);
			}
			return dto;
		} catch(SecSignException e) {
			throw new WorkflowException("Can't get usertypes", 500, e);
		}
	}

	/**
	 * Maps each tenant attribute of the session org by its name to its TransferObject map, keeping
	 * the service's order in a LinkedHashMap. If two attributes share a name, the later one wins.
	 */
	private final Map<String, Object> getChildOrganizations() throws WorkflowException {
		requirePermission("welroren.secsignid.rest.v1.Organization.getOrganizationDetails");

		ServiceLocator sreg = ServiceLocator.getInstance();
		TenantConfigService tcs = sreg.getTenantConfigService();

		List<TenantConfigTO> tenantConfigs = tcs.getAllTenantAttributes(getOrgId());
		Map<String, Object> dto = new LinkedHashMap<>();
		for(TenantConfigTO tct : tenantConfigs) {
			dto.put(tct.getName(), TransferObject.toMap(tct));
		}
		return dto;
	}

	/**
	 * Does the same mapping as getChildOrganizations, but for the org id taken from the path
	 * instead of the session org.
	 */
	private final Map<String,Object> getOrganizationsOfParent(@NotNull Long orgId) throws WorkflowException {
		requirePermission("welroren.secsignid.rest.v1.Organization.getOrganizationDetails");

		ServiceLocator sreg = ServiceLocator.getInstance();
		TenantConfigService tcs = sreg.getTenantConfigService();

		List<TenantConfigTO> tenantConfigs = tcs.getAllTenantAttributes(orgId);
		Map<String, Object> dto = new LinkedHashMap<>();
		for(TenantConfigTO tct : tenantConfigs) {
			dto.put(tct.getName(), TransferObject.toMap(tct));
		}
		return dto;		
	}

	/**
	 * Routes POST requests by the full path, because String.matches must match the whole string.
	 * For paths ending in "/Tenant", the "parentorgid" parameter becomes the tenant id. The exact
	 * path "/rest/v1/Organization/Tenant" creates an org, and
	 * "/rest/v1/Organization/<digits>/Tenant" updates that org. A path that ends in "/Tenant" but
	 * fits neither pattern changes nothing.
	 */
	@Override
	protected void doPost(RequestContext secService, Connection conn)
			throws SQLException,  ServiceException,
			WorkflowException {
		// Rejects the request with 403 before any path is examined, so no POST route runs for a
		// session that fails the org check.
		requireAuthorized(secService,conn);
		String path = getPath();

		if (path.matches(".*/Tenant")) {
			requireAuthorized(secService,conn);

			TenantIdTO tenantId = new TenantIdTO();
			tenantId.setTenantId(getLongParameter("parentorgid"));
			if (path.matches("/rest/v1/Organization/Tenant")) {
				responseData = AbstractDao.toMap(createOrganization(tenantId,secService,conn));
			}
			
			if (path.matches("/rest/v1/Organization/[0-9]+/Tenant")) {
				updateOrganization(getPathSegmentAsLong(0), tenantId,secService);
			}
		} else if (path.matches("/rest/v1/Organization/[0-9]+/ResendOnboardingEmail")) {
			resendOnboardingEmail(getPathSegmentAsLong(0), secService, conn);
		} else if (hasPathSegments()) {
			// we are handling non-tenant related calls.
			// this is a normal update call - we don't change the 'tenant' specific values.
			updateOrganization(getPathSegmentAsLong(0), null, secService);
		} else {
			// this is a normal creation call.
			responseData = AbstractDao.toMap(createOrganization((TenantIdTO)null, secService, conn));
		}
	}

	/**
	 * Resends the onboarding mail to the single admin of a tenant. The steps run in this order:
	 * check the tenant and its parent, find the one user, look up the pending onboarding OTP,
	 * store a new PIN as that user's password, and mail the login data. The mail contains the
	 * login URL with the OTP appended.
	 */
	private final void resendOnboardingEmail(Long orgIdOfTenant, RequestContext secService, Connection conn) throws WorkflowException, ServiceException, SQLException {

		requirePermission("welroren.secsignid.rest.v1.Organization.updateOrganization");
		Objects.requireNonNull(orgIdOfTenant, "orgid is null");

		Logger.info("Trying to resend the onboarding email for the tenant admin of org "+orgIdOfTenant);
		// Refuses with 403 when the org is not a tenant, and again when its parent is not the
		// session org. A session can therefore only act on its own direct tenants.
		if (!OrgManager.isTenant(orgIdOfTenant, conn)) {
			throw new WorkflowException("given orgid is not a tenant", 403);
		}

		Long sessionOrgId = getOrgId();
		Long parentOrgId = OrgManager.getParentOrgId(orgIdOfTenant, conn);

		if (!parentOrgId.equals(sessionOrgId) ) {
			throw new WorkflowException("given orgid is not a tenant of this org", 403);
		}

		SecSignIdLookup userDao = DaoFactory.getDao(SecSignIdLookup.class);
		SecSignID searchUser = new SecSignID();
		searchUser.setOrgId(orgIdOfTenant);

		// Requires exactly one user in the tenant org, so that users.get(0) is that user. Zero
		// users or several users both end in 403.
		long userCount = userDao.count(searchUser, conn);
		if (userCount != 1) {
			throw new WorkflowException("User count is not 1 but " + userCount, 403);
		}

		List<SecSignID> users = userDao.findByExample(searchUser, conn);
		SecSignID user = users.get(0);
		String userName = user.getSecSignId();
		ServiceLocator sr = ServiceLocator.getInstance();
		final IdProfileService2 contactRecordDao = sr.getIdProfileService2();
		IdProfileTO contact = contactRecordDao.getIdProfileTo(user.getUserId());
		// Uses the contact's email address as the key for the OTP lookup. When the contact has no
		// email address, it falls back to the SecSign ID name.
		String userNmae = contact.getEmailAddress();
		if(userNmae == null) {
			userNmae = userName;
		}
		final OnboardingOtpDao onboardingDao = DaoFactory.getDao(OnboardingOtpDao.class);

		final String onboardingOtp = onboardingDao.findOnboardingOtp(userNmae, 1l, user.getOrgId() ,conn);

		// A missing OTP is treated as an already onboarded user and refused with 403, before any
		// password is changed.
		if (onboardingOtp == null) {
			throw new WorkflowException("No onboarding otp was found for "+userName+" as the user has already onboarded.", 403);
		}
		// Generates the PIN with EmailValidator.generatePin, using the admin configuration found
		// for the session org. The new PIN is then stored as the user's password.
		String newPassword = EmailValidator.generatePin(PinTanAdminDao.findAdmin(2, sessionOrgId));

		try {
			userDao.updatePassword(user, newPassword, conn);
		} catch (Exception exc) {
			throw new WorkflowException("The password cannot be updated for '" + userName +"' to sent an email: " + exc.getMessage(), 500, exc);
		}
		RequestContext localeHolder = getRequestContext();
		// SERVICE_NAME comes from the session org's theme, while ID_SERVER_SERVICE_NAME comes from
		// the tenant's theme. The mail can therefore show both names.
		String serviceName = LocalizerFactory.getTheme(sessionOrgId).getServiceName(conn);
        Map<String, String> params = new HashMap<String, String>();
        params.put("SECSIGNID", userName);
        params.put("USER_NAME", userName);
        params.put("USER_PASSWORD", newPassword);

        // Builds the login URL for the tenant org from the current request info and adds the OTP
        // as the "otp" parameter.
        UrlBuilder urlBuilder = UrlBuilder.forOrg(user.getOrgId());
        String onlineLoginUrl = urlBuilder.withRequestInfo(localeHolder).
        		addParameter("otp",onboardingOtp).
        		build();
        
        params.put("ID_SERVER_URL", onlineLoginUrl );
        params.put("ID_SERVER_SERVICE_NAME", LocalizerFactory.getTheme(orgIdOfTenant).getServiceName(conn));
        params.put("DASHBOARD_LOGIN_URL", UrlBuilder.dashboardLoginUrl(orgIdOfTenant, localeHolder));

        try {
            EmailDelivery.create(EMailPatternKind.INITIAL_LOGIN_ONBOARDING, sessionOrgId)
                    .withParams(params)
                    .withRecipient(user)
                    .withParam("SERVICE_NAME", serviceName)
                    .send(conn);
        } catch (MailException e) {
            // A MailException is reported as 403, not 500, with the original exception attached.
            throw new WorkflowException("Can't send email", 403, e);
        }
        responseData.put("msg", "Email was successfully send");
	}

		/**
		 * Handles DELETE only for paths with exactly one segment, which is the org id. Any other
		 * segment count throws the result of methodNotAllowed. The org check runs first.
		 */
		@Override
	protected void doDelete(RequestContext secService, Connection conn)
			throws SQLException, ServiceException, WorkflowException {
		requireAuthorized(secService, conn);
		if(getPathSegmentCount() == 1) {
			deleteOrganization(getPathSegmentAsLong(0), secService, conn);
		} else {
			throw methodNotAllowed();
		}
	}

	/**
	 * Returns a map of all organizations currently managed by the SecSignService.
	 * The map associates the string representation of the id to the
	 * map representation of the organization.
	 * @return a map representation of all organizations
	 */
	private final Map<String, Object> getOrganizationList(RequestContext secService, Connection conn) throws WorkflowException, SQLException {
		// Returns the orgs from getOrgMap keyed by their id as a string, with each value built by
		// toOrganizationMap. Collectors.toMap builds a map with no defined order, so render sorts
		// the entries by short name. An empty result returns an empty immutable map.
		requirePermission("welroren.secsignid.rest.v1.Organization.getOrganizationList");
		OrgManager manager = new OrgManager(secService, null);
		Map<Long, Org> orgs = manager.getOrgMap(conn);
		if(orgs.isEmpty()) {
			return Collections.emptyMap();
		} else {
			return orgs.entrySet().stream().collect(Collectors.toMap(e->String.valueOf(e.getKey()),
					e->toOrganizationMap(e.getValue())));
		}
	}

	/**
	 * Returns all details for the organization with the given id.
	 * @param orgId Id of the Organization which details should be returned
	 * @param includeUserGroups whether the user groups of the organization are included
	 * @return a map representation of the organization details for the given id
	 * @throws WorkflowException
	 * @throws SQLException
	 */
	private final Map<String, Object> getOrganizationDetails(@NotNull Long orgId, boolean includeUserGroups, RequestContext ctx, Connection conn) throws WorkflowException, SQLException, ServiceException {
		// Builds the detail map in layers, and later putAll calls overwrite earlier keys of the
		// same name. The layers are the org fields with orgid and baseurl, then "orgistenant",
		// then the URL config if one exists, then the restriction fields and the counts. A missing
		// org fails with 404 before anything else runs. Because the result carries "orgid", render
		// shows it as the detail view.
		requirePermission("welroren.secsignid.rest.v1.Organization.getOrganizationDetails");
        
		Org org = DaoFactory.getDao(OrgManager.class).getOrg(orgId, conn);
		if (org == null) {
			throw new WorkflowException("There is no organization with ID '" + orgId + "'.", 404);
		}

        Map<String,Object> result = toOrganizationMap(org);
        result.put("orgistenant",OrgManager.isTenantCached(orgId));
        OrgConfig urls = DaoFactory.getDao(UrlUtils.class).loadByOrgId(orgId, conn);
        if (urls != null) {
            result.putAll(AbstractDao.toMap(urls));
        }
        OrgRestriction orgRestriction = DaoFactory.getDao(TenantIdBl.class).getRestriction(orgId,conn);
        result.putAll(AbstractDao.toMap(orgRestriction));
        // A null maximum means no limit is set, so the localized text for that case is shown.
        // Otherwise the number itself is shown.
        if( orgRestriction.getMaxSecSignUsers() == null) {
            result.put("maxsecsignusersstring", localize("71000566"));
        } else {
            result.put("maxsecsignusersstring", orgRestriction.getMaxSecSignUsers());
        }

        // Returns two separate counts: users that countActiveUsers treats as active, and all users
        // of the org.
        result.put("activesecsignusers", new UserIdDao(ctx,getDatabase()).countActiveUsers(orgId,conn));
        result.put("currentsecsignusers", new UserIdDao(ctx,getDatabase()).countByOrg(orgId,conn));
        
		// Keys the user groups by name. If two groups share a name, the later one replaces the
		// earlier one in the HashMap.
		if(includeUserGroups) {
			Map<String, Object> ret = new HashMap<>();
			List<UserGroup> ugs = DaoFactory.getDao(UserGroupDao.class).listByOrgId(conn, orgId);
			for(UserGroup ug : ugs) {
				Map<String,Object> omap = AbstractDao.toMap(ug);
				ret.put(ug.getName(), omap);
			}
			result.put("usergroups", ret);
		}
		return result;
	}


	/**
	 * Creates a new tenant
	 */
    private final @NotNull Org createOrganization(@Nullable TenantIdTO tenantId, @NotNull RequestContext secService, @NotNull Connection conn)
                throws WorkflowException, SQLException, ServiceException {
        // Creates an org or tenant and its first admin. Steps that fail throw before the later
        // steps run. The steps are: validate the input, create the record, set the base URL, save
        // the tenant config, set the restriction, reset the org data, create the admin, set up
        // user types, optionally share a contact directory, migrate, and refresh. Only the contact
        // directory step turns its failure into an error message instead of an exception.
        requirePermission("welroren.secsignid.rest.v1.Organization.createOrganization");
        
        String adminName = getParameter("secsignid");
        String email = getParameter("email");
        String firstName = getParameter("firstname");
        String lastName = getParameter("lastname");
        
        // An absent or false "migratesecsignid" parameter means normal creation, because only
        // Boolean.TRUE passes this check.
        boolean migrationMode = Boolean.TRUE.equals(getBooleanParameter("migratesecsignid"));

        // The admin name is required in both modes. Names and email are only required when not
        // migrating.
        if (StringUtils.isBlank(adminName)) {
            throw new WorkflowException("Cannot create new organization. SecSign ID user name of administrator is null or empty.", 400);
        }

        Long parentOrgId = tenantId != null ? tenantId.getTenantId() : null;
        SecSignID userOnMainOrg = null;
        // Migration needs a parent org, so a plain creation with migration mode fails here with a
        // NullPointerException. It then takes the migratable user from the parent. That user's
        // contact profile fills in any first name, last name or email the request left blank.
        if(migrationMode) {
        	Objects.requireNonNull(parentOrgId, "Can't migration user because parentOrgId is null");
        	final TenantMigration ss = ServiceLocator.getInstance().getTenantMigration();
			userOnMainOrg = ss.checkUserMigratable(adminName,parentOrgId, getUserId().getId());
			ServiceLocator sreg = ServiceLocator.getInstance();
			final IdProfileService2 contactRecordDao = sreg.getIdProfileService2();
			IdProfileTO contact = contactRecordDao.getIdProfileTo(userOnMainOrg.getUserId());
			if(StringUtils.isBlank(firstName)) {
				firstName = contact.getFirstName();
			}

			if(StringUtils.isBlank(lastName)) {
				lastName = contact.getLastName();
			}
			
			if(StringUtils.isBlank(email)) {
				email = TenantMigration.getUserEmail(contact, userOnMainOrg.getSecSignId());
			}
		} else {
	        // Without migration, a blank first name, last name or email each ends the request with
	        // 400 before any record is written.
	        if (StringUtils.isBlank(firstName)) {
	            throw new WorkflowException("Cannot create new organization. First name of administrator is null or empty.", 400);
	        }
	        
	        if (StringUtils.isBlank(lastName)) {
	            throw new WorkflowException("Cannot create new organization. Last name of administrator is null or empty.", 400);
	        }
	
	        if (StringUtils.isBlank(email)) {
	            throw new WorkflowException("Cannot create new organization. Email address of administrator is null or empty.", 400);
	        }
        }
        // Passing a null org id makes createOrUpdateOrg create a new record. The steps that need
        // the new id must follow it.
        Org org = createOrganizationRecord(null, tenantId);
        

        Long newOrgId = org.getId();
        if (newOrgId == null) {
            throw new WorkflowException("Organization could not be created. Id of new created org is null.", 500);
        }
        Map<String,Object> paramMap = getParameters();
        // Either flag can be null when its parameter is absent. Both flags are passed unchanged to
        // resetOrgData and createFirstAdminUser.
        Boolean samlIdpTenant = MapUtil.getBoolean(paramMap, "samlidptenant");
        Boolean oidcIdpTenant = MapUtil.getBoolean(paramMap, "oidcidptenant");

        applyBaseUrl(newOrgId);
        saveOrganizationUsers(newOrgId);
        applyOrgRestriction(newOrgId);
        
        ServiceLocator sreg = ServiceLocator.getInstance();
		sreg.getOrgService().resetOrgData(newOrgId, parentOrgId,samlIdpTenant,oidcIdpTenant);

        
        Long createUserId = getUserId().getId();

        AuditEntry auditEntry;
        if(migrationMode) {
        	// Migration and normal creation record different audit entries for the first user.
        	auditEntry = new AuditEntry(8,
        			"First user of a newly created tenant migrated from parent org");
        } else {
        	auditEntry = new AuditEntry(10,
        			"First user of a newly created org");
        }
        // Creates the first admin in the new org. The last argument is true only when the org is
        // created as a tenant.
        SecSignID newFirstuser = sreg.getOrgService().createFirstAdminUser(getOrgId(), newOrgId,
        		adminName, email, firstName, lastName,
                createUserId, auditEntry, samlIdpTenant, oidcIdpTenant, (tenantId != null));
        
        // usertypes also come per parameter. We want to assign the usertype to the tenant, and also to the first admin.
        Map<ContingentUserType, Integer> userTypeList = getUserTypeLimits();
        // no or empty userTypeList -> no user types assigned
        if (userTypeList.values().stream().anyMatch(Objects::nonNull)) {
            // Three cases follow. If every limit is null, nothing is assigned. If any limit is
            // positive, assignUserTypes runs. If the limits are non-null but none is positive,
            // every listed type gets a maximum of 0. For example, {A:0, B:null} sets both A and B
            // to 0, while {A:3, B:null} assigns A and sets B to 0 inside assignUserTypes.
            if (userTypeList.values().stream().anyMatch(limit -> limit != null && limit > 0)) {
                assignUserTypes(newOrgId, userTypeList, newFirstuser, conn);
            } else {
                Logger.info("No User Types will be assigned but the limits will be set to 0");
                // if all user types were set to 0, no User Type will be assigned but the limits should be set to 0
                TenantUserRestrictionDao dao = ServiceLocator.getInstance().getTenantUserRestrictionDao();
                // Loops over every key, including types whose limit is null, so all types end with
                // a maximum of 0.
                for (ContingentUserType ut : userTypeList.keySet()) {
                    Logger.info("Will set user type " + ut.getName() + " (" + ut.getId() + ") on tenant " + newOrgId + " to user restriction maxcount of 0");
                    try {
                        // Stops at the first type whose update fails and reports 500. Updates
                        // already made for earlier types are not undone here.
                        dao.updateMaxCount(newOrgId, ut.getContingentId(), 0);
                    } catch (SecSignException e) {
                        throw new WorkflowException("Can't set tenant user restrictions", 500, e);
                    }
                }
            }
        } else {
            Logger.info("No User Types will be assigned and no limits set.");
        }

        // maybe the org was given a default config for the feature 'allow org share'.
        // if so, if the config is set to true, we create a directory, and add the secsignid as a grant
        if (tenantId != null) {
            final ContactDirConfig orgSetting = sreg.getOrgSettingService().getSetting(newOrgId, OrgSettingService.SettingKey.ALLOW_ORG_SHARE);
            try {
                if (Boolean.parseBoolean(orgSetting.getValue())) {
                    // this value is a boolean
                    ContactDirectorySessionlessService svc = sreg.getContactDirectorySessionlessService();
                    // Creates the directory with the new first admin as its user and the org name
                    // as its name. The returned state id is what the org share is created on.
                    final StateInfo stateInfo = svc.createContactDirectory(newOrgId, newFirstuser.getUserId(), org.getName());
                    sreg.getContactDirectoryShareSessionlessService().createOrgShare(newOrgId, stateInfo.getStateId());
                }
            } catch (WorkflowException e) {
                Logger.error(e, "Cannot create contact directory for new org and user '" + adminName);
                addErrorMessage("Cannot create contact directory for new org and user '" + adminName + "'.(Original error message: " + e.getMessage() + ").");
            }
        }

        // Migration runs last, once the first admin exists. It receives the parent-org user, the
        // new admin, the new org id and the acting user id.
        if(migrationMode) {
        	Objects.requireNonNull(userOnMainOrg, "Can't migrate user to tenant because userOnMainOrg is null");
        	
        	sreg.getTenantMigration().migrateUserToTenant(userOnMainOrg, newFirstuser, newOrgId, getUserId().getId());
        	
        }
        
        // The request context is refreshed only after every step above has succeeded. An earlier
        // exception skips the refresh.
        secService.refresh();
        return org;
    }

    /**
     * Updates the organization with the given id.
     * @param orgId The Id of the Org which should be updated (not NULL)
     * @param tenantId The Id of the Tenant
     * @throws WorkflowException
     * @throws ServiceException 
     * @throws SQLException 
     */
    private final void updateOrganization(@NotNull Long orgId, @Nullable TenantIdTO tenantId, @NotNull RequestContext secService)
   		 	throws WorkflowException, ServiceException, SQLException {
    	// Applies the request to an existing org in this order: record, base URL, tenant config,
    	// localizer refresh, restriction, then tenant user restrictions. The permission, org and
    	// tenant caches are cleared only at the end, after all writes.
    	requirePermission("welroren.secsignid.rest.v1.Organization.updateOrganization");
    	createOrganizationRecord(orgId, tenantId);
    	applyBaseUrl(orgId);
    	saveOrganizationUsers(orgId);
    	LocalizerFactory.refresh(orgId, null);
    	applyOrgRestriction(orgId);
    	updateTenantUserRestrictions(orgId,secService);
    	PermissionCache.clearCache(orgId);
    	CacheManager.getInstance().evictOrgCaches(orgId);
    	OrgTenantHelper.clearCaches();
    }

    /**
     * Deletes the organization with the given id. The first organization can't be deleted.
     * @param orgId the Id of the Organization to be deleted
     */
    private final void deleteOrganization(@NotNull Long orgId, @NotNull RequestContext secService, @NotNull Connection conn) throws WorkflowException, ServiceException, SQLException {
    	// Refuses to delete the first org with 403 before checking whether the org exists, and
    	// refuses a missing org with 404. A ValidationException from deleteOrg is wrapped by
    	// newException. After the deletion, the cached base URLs and tenant caches are cleared.
    	requirePermission("welroren.secsignid.rest.v1.Organization.deleteOrganization");
    	final Long firstOrgId = secService.getFirstOrgId(conn);
    	if(orgId.equals(firstOrgId)) {
    		throw new WorkflowException("You can't delete the first org", 403);
    	}
    	if (DaoFactory.getDao(OrgManager.class).getOrg(orgId, conn) == null) {
    		throw new WorkflowException("There is no organization with ID '" + orgId + "'.", 404);
    	}
        try {
        	OrgManager manager = new OrgManager(secService, getDatabase());
			manager.deleteOrg(orgId, conn);
			UrlUtils.clearBaseUrls(secService, conn);
			OrgTenantHelper.clearCaches();
		} catch (ValidationException e) {
    		throw newException("Cannot delete organization with ID '"+orgId+"'.", e);
		}
    }

    /**
     * Stores the given id and tenantId as an organization into the database.
     * If given id is NULL a new organization is created and returned. 
     * Otherwise, given id is used to identify the organization to be updated.
     * @param orgId the id of the organization to be updated or NULL
     * @param tenantId the id of the tenant
     * @return the stored organization
     * @throws WorkflowException 
     * @throws SQLException 
     * @throws ServiceException 
     */
    @NotNull
	private final Org createOrganizationRecord(@Nullable Long orgId, @Nullable TenantIdTO tenantId) throws WorkflowException, SQLException, ServiceException {
    	// Reads "shortname", "name" and "ltaconnectionid" from the request. When tenantId is null
    	// the parent id stays null, so a plain create or update passes no parent to
    	// createOrUpdateOrg.
    	String shortName = getParameter("shortname");
    	String longName = getParameter("name");
    	String connId = getParameter("ltaconnectionid");
    	Long parentOrgId = null;
    	if(tenantId != null) {
    		parentOrgId = tenantId.getTenantId();
    	}
    	
    	ServiceLocator sreg = ServiceLocator.getInstance();
    	return sreg.getOrgService().createOrUpdateOrg(orgId, shortName,longName,connId,parentOrgId);
	}
    
    /**
     * Applies the value from the request field 'baseurl' to the given organization id.
     * An Exception is thrown if the parameter is missing, empty, does not start with
     * 'https://' or is not a valid url
     * @param orgId the id of the organization the base url should be applied to
     * @throws WorkflowException in case of missing or wrong format.
     */
    private final void applyBaseUrl(@NotNull Long orgId) throws WorkflowException {
    	String baseUrl = getParameter("baseurl");
        if (StringUtils.isBlank(baseUrl)) {
        	throw new WorkflowException("Cannot create organization from request data. Base URL is null or empty.", 400);
        }
        if (!baseUrl.startsWith("https://")) {
            throw new WorkflowException("Cannot create organization from request data. Base URL must start with 'https://'.", 400);
        }
        
        try {
            EmailAddressValidator.validate(baseUrl);
        } catch (ValidationException | MalformedURLException | URISyntaxException e) {
            throw new WorkflowException("Cannot create organization from request data. Base URL is not a valid url.", 400);
        }
        
        Map<String,Object> params = getParameters();
        Boolean unqIdsOrgTenants = MapUtil.getBoolean(params, "unqidsorgtenants");
        
        ServiceLocator sreg = ServiceLocator.getInstance();
        // An absent "unqidsorgtenants" parameter selects the two-argument createOrgConfig. A given
        // value, true or false, is passed to the three-argument form.
        if (unqIdsOrgTenants == null) {
            sreg.getOrgService().createOrgConfig(orgId, baseUrl);
        } else {
            sreg.getOrgService().createOrgConfig(orgId, baseUrl, unqIdsOrgTenants);
        }
    }
    
    /**
     * Saves the tenant configuration values of the current request
     * for the given organization id.
     * @param orgId the id of the organization
     * @throws WorkflowException any exception which occurred in the service layer
     */
    private final void saveOrganizationUsers(@NotNull Long orgId) throws WorkflowException {

        ServiceLocator sreg = ServiceLocator.getInstance();
		
        // Passes every request parameter, the org id and the acting user id to updateTenantConfig,
        // which picks the values it uses.
        sreg.getTenantConfigService().updateTenantConfig(getParameters(),orgId,getUserId().getId());
    }
    
    /**
     * Updates or sets the maximum amount of users which can be created in
     * this tenant for the given organization id
     * @param orgId the id of the organization
     * @throws WorkflowException
     */
    private final void applyOrgRestriction(@NotNull Long orgId) throws WorkflowException {
        // "maxsecsignusers" may be absent and is then passed on as null. getOrganizationDetails
        // shows a null maximum as the localized no-limit text.
        Objects.requireNonNull(orgId, "Can't create org restriction from request data as the orgid is null");
        Long maxSecsignUsers = getLongParameter("maxsecsignusers");
        
    	ServiceLocator sreg = ServiceLocator.getInstance();
        sreg.getOrgService().createOrgRestriction(orgId,maxSecsignUsers);
    }
    
    /**
     * checks the tenantUserRestri section and updates the user restrictions for the given orgId
     * If only some limits are set, the unset limits are set to 0.
     * @param orgId
     * @param secService
     * @throws WorkflowException
     */
    private final void updateTenantUserRestrictions(@NotNull Long orgId, @NotNull RequestContext secService) throws WorkflowException {
    	// Rewrites the tenant's limit for each user type of the session org, taken from the
    	// request parameter named after that type. Only two end states are possible: all limits
    	// are null, or none of them is. For example, with A=5 and B missing, the first pass stores
    	// A=5 and B=null, and the mixed case then resets B to 0. If every parameter is missing,
    	// all limits stay null.
    	Objects.requireNonNull(orgId, "Can't update tenant user restriction from request data as the orgid is null");
		Objects.requireNonNull(secService, "Can't update tenant user restriction from request data as secService is null");

		ServiceLocator sreg = ServiceLocator.getInstance();
		UserTypeService uts = sreg.getUserTypeService();
		TenantUserRestrictionDao tenantDao = sreg.getTenantUserRestrictionDao();
		try {
			List<ContingentUserType> userTypeList = uts.findByOrgId(getOrgId());
			// Snapshots the old maximum counts before any updateMaxCount call. removePinAccounts
			// needs the state from before this request to detect packages that were switched off.
			Map<Long,Integer> oldMaxCountByUserTypeId = new LinkedHashMap<>();
			for (TenantUserRestri oldTenantUserRestriData : tenantDao.findByOrg(orgId)) {
				oldMaxCountByUserTypeId.put(oldTenantUserRestriData.getUserTypeId(), oldTenantUserRestriData.getMaxCount());
			}
			Map<Long,Integer> newMaxCountByUserTypeId = new LinkedHashMap<>();
			boolean hasNullLimit = false;
			boolean hasNonNullLimit = false;
			for (ContingentUserType ut : userTypeList) {
				Integer maxCount = UserContingentManager.parseTenantUserRestrictionLimit(ut, getParameter(ut.getName()));
				if(maxCount == null) {
					hasNullLimit = true;
				} else {
					hasNonNullLimit = true;
				}
				// Writes each parsed limit at once, null included, and records the same value for
				// the comparison afterwards.
				tenantDao.updateMaxCount(orgId, ut.getContingentId(), maxCount);
				newMaxCountByUserTypeId.put(ut.getContingentId(), maxCount);
			}

			if (hasNullLimit && hasNonNullLimit) {
				Logger.info("Some limits are not set while others are set. In this case we set all not set limits to 0, as restrictions apply to all user types or none");
				// The second pass parses each parameter again and overwrites only the null limits
				// with 0, in both the database and newMaxCountByUserTypeId.
				for (ContingentUserType ut : userTypeList) {
					Integer maxCount = UserContingentManager.parseTenantUserRestrictionLimit(ut,getParameter(ut.getName()));
					if (maxCount == null) {
						tenantDao.updateMaxCount(orgId, ut.getContingentId(), 0);
						newMaxCountByUserTypeId.put(ut.getContingentId(), 0);
					}
				}

			}
			removePinAccounts(orgId, secService, userTypeList, oldMaxCountByUserTypeId, newMaxCountByUserTypeId);
		} catch(SecSignException e) {
			throw new WorkflowException("Cannot update tenantuserrestri", 500, e);
		}
    }

	/**
	 * Cancels API packages that this update switched off. Only API-user types with at least one
	 * bound package count. Types are grouped by the joined package ids. A group counts as enabled
	 * when any of its types has a null or positive limit. For example, X and Y both map to "p1,
	 * p2", with old X=null and Y=0 and new X=0 and Y=0, so the group is cancelled. If Y were new
	 * 2, the group would stay enabled and nothing would be cancelled.
	 */
	private final void removePinAccounts(
			@NotNull Long tenantOrgId,
			@NotNull RequestContext secService,
			@NotNull List<ContingentUserType> userTypeList,
			@NotNull Map<Long,Integer> oldMaxCountByUserTypeId,
			@NotNull Map<Long,Integer> newMaxCountByUserTypeId
	) throws WorkflowException {
		Objects.requireNonNull(tenantOrgId, "tenantOrgId is null");
		Objects.requireNonNull(secService, "secService is null");
		Objects.requireNonNull(userTypeList, "userTypeList is null");
		Objects.requireNonNull(oldMaxCountByUserTypeId, "oldMaxCountByUserTypeId is null");
		Objects.requireNonNull(newMaxCountByUserTypeId, "newMaxCountByUserTypeId is null");

		Map<String, List<PortalApiGroup>> packagesByKey = new LinkedHashMap<>();
		Map<String, Boolean> wasEnabledByKey = new LinkedHashMap<>();
		Map<String, Boolean> isEnabledByKey = new LinkedHashMap<>();

		for (ContingentUserType userType : userTypeList) {
			if (!Boolean.TRUE.equals(userType.getApiUser())) {
				continue;
			}

			List<PortalApiGroup> apiPackages = resolveApiPackages(userType);
			if(apiPackages.isEmpty()) {
				continue;
			}

			final String apiPackageName = joinApiPackageNames(apiPackages);
			// Keeps the first package list seen for a key. Types with an equal key have the same
			// ids in the same order.
			packagesByKey.putIfAbsent(apiPackageName, apiPackages);
			// A type with no old restriction row gets null from the map, and isUnlimited counts
			// that as enabled.
			boolean previouslyEnabled = isUnlimited(oldMaxCountByUserTypeId.get(userType.getContingentId()));
			boolean currentlyEnabled = isUnlimited(newMaxCountByUserTypeId.get(userType.getContingentId()));

			wasEnabledByKey.merge(apiPackageName, previouslyEnabled, (firstValue, secondValue) -> firstValue || secondValue);
			isEnabledByKey.merge(apiPackageName, currentlyEnabled, (firstValue, secondValue) -> firstValue || secondValue);
		}

		for (Map.Entry<String, List<PortalApiGroup>> entry : packagesByKey.entrySet()) {
			final String apiPackageName = entry.getKey();
			boolean wasEnabled = wasEnabledByKey.getOrDefault(apiPackageName, Boolean.FALSE);
			boolean isEnabled = isEnabledByKey.getOrDefault(apiPackageName, Boolean.FALSE);

			// Only a change from enabled to disabled cancels the group. Any exception stops the
			// loop with 500, and groups later in the map are not processed.
			if (wasEnabled && !isEnabled) {
				try {
					ApiPackageService pas = ServiceLocator.getInstance().getApiPackageService();
					pas.cancelPackages(entry.getValue(), tenantOrgId, secService);
					Logger.info("Removed PIN account for API package combination '"+apiPackageName+"' because tenant user restriction was set to 0/unset for all mapped API user types.");
				} catch (Exception e) {
					throw new WorkflowException("Cannot remove PIN account for disabled API package combination '"+apiPackageName+"'",
							500, e);
				}
			}
		}
	}

		@NotNull
		private final List<PortalApiGroup> resolveApiPackages(@NotNull ContingentUserType userType) throws WorkflowException {
			Objects.requireNonNull(userType, "userType is null");
			try {
				ServiceLocator sr = ServiceLocator.getInstance();
				UserTypeGroupService userTypeApiService = sr.getUserTypeGroupService();
				List userTypeApis = userTypeApiService.findGroupNames(userType.getContingentId(), false);
				return sr.getUserContingentManager().getApiPackageBindings(userType.getName(), userTypeApis);
			} catch (SecSignException e) {
				throw new WorkflowException("Cannot resolve API package for user type '" + userType.getName() + "'", 500, e);
			}
		}

		@NotNull
		private final String joinApiPackageNames(@NotNull List<PortalApiGroup> apiPackages) {
			Objects.requireNonNull(apiPackages, "apiPackages is null");
			return apiPackages.stream()
					.map(PortalApiGroup::getId)
					.collect(Collectors.joining(", "));
		}

	/**
	 * Treats a limit as enabled when it is null or greater than 0. A limit of 0 or below counts as
	 * disabled.
	 */
	private final boolean isUnlimited(@Nullable Integer maxCount) {
		return maxCount == null || maxCount > 0;
	}

    /**
     * Gets the values of the UserTypeList section of the current request.
     * Can be empty but not NULL. Values are NULL for user types without a given limit.
     * @return a not NULL map of integer values with user types as key
     * and their usage limit as value
     * @throws WorkflowException in case of any errors
     */
    @NotNull
    private final Map<ContingentUserType, Integer> getUserTypeLimits() throws WorkflowException {
        // Reads the limit for each user type of the session org from the parameter named after
        // that type. The result is a HashMap, so iteration order in assignUserTypes is not
        // defined. A SecSignException becomes a 500.
        ServiceLocator sreg = ServiceLocator.getInstance();
		UserTypeService uts = sreg.getUserTypeService();

		try {
			Map<ContingentUserType, Integer> result = new HashMap<>();

			List<ContingentUserType> userTypeList = uts.findByOrgId(getOrgId());
			for (ContingentUserType ut : userTypeList) {
				Integer maxCount = getIntParameter(ut.getName());
				result.put(ut, maxCount);
			}
			return result;
		} catch (SecSignException e) {
			throw new WorkflowException("Cannot get user types", 500, e);
		}
	}
    
    /**
     * Assigns the given user type list to the tenant identified
     * by the given org id.<br><br>
     * User Types with values greater than 0 are assigned with that quantity,
     * for all others the user restriction is set to 0.
     * @param newTenantId the tenant for which new packages should be created
     * @param userTypeValues the user type list
     * @param admin the first admin of the tenant
     * @param conn
     * @throws ServiceException
     * @throws SQLException
     * @throws WorkflowException
     */
    private final void assignUserTypes(@NotNull Long newTenantId, @NotNull Map<ContingentUserType, Integer> userTypeValues,
			@NotNull SecSignID admin, @NotNull Connection conn) throws ServiceException, SQLException, WorkflowException {
		// Creates one user contingent for the new tenant with a generated invite code and
		// confirmation required. For each type with a positive limit, it inserts a package per
		// template with that quantity and sets the maximum, and every other type gets a maximum of
		// 0. Finally it sets the admin's payment user type and user groups to the composite type.
		ServiceLocator sr = ServiceLocator.getInstance();
	
		UserTypeService uts = sr.getUserTypeService();
		ContingentTemplateService cts = sr.getContingentTemplateService();
		PaymentUserInfoService puis = sr.getPaymentUserInfoService();
		TenantUserRestrictionDao tenantDao = sr.getTenantUserRestrictionDao();
		UserContingentBl bl = DaoFactory.getDao(UserContingentBl.class);

		UserContingent newContingent = new UserContingent();
		newContingent.setOrgId(newTenantId);
		newContingent.setDateCreated(new Date());
		newContingent.setCreatedBy(getUserId().getId());
		newContingent.setConfirmRequired(Boolean.TRUE);
		String inviteCode = bl.generateInviteCode(conn);
		newContingent.setInvitecode(inviteCode);
		newContingent.setTenantId(newTenantId);

		try {
			bl.insert(newContingent, conn);
		} catch (SQLException | ValidationException | ServiceException e) {
			// Insert failures are wrapped without an explicit status code, unlike the later steps,
			// which report 500.
			throw new WorkflowException("Can't create new contingent", e);
		}
		
		Logger.info("Created new User Contingent for Tenant with UserContingentId " + newContingent.getId());

		try {
			// Resolves one composite type from the ids of the types with positive limits. For
			// example, {A:3, B:0, C:null} passes only A's id. Both setUserType and setUserGroups
			// then use this id.
			Long compositeId = uts.resolveUserTypeId(userTypeValues.keySet().stream().
																 filter(userType -> userTypeValues.get(userType) != null && userTypeValues.get(userType) > 0).
																 map(ContingentUserType::getId).collect(Collectors.toList()));
			for (ContingentUserType ut : userTypeValues.keySet()) {
				if (userTypeValues.get(ut) != null && userTypeValues.get(ut) > 0) {
					Logger.info("Will assign user type " + ut.getName() + " (" + ut.getId() + ") to tenant " + newTenantId + " with quantity " + userTypeValues.get(ut));
					for (CntngntTemplate template : cts.findTemplatesByUserType(ut.getContingentId(), getOrgId())) {
						UserContingentPackageDao.insertPackage(template, ut.getName(), null,
								getUserId().getId(), newTenantId, null, null,
								null,
								userTypeValues.get(ut),
								newContingent.getId(),
								null,conn);
					}

					tenantDao.updateMaxCount(newTenantId, ut.getContingentId(), userTypeValues.get(ut));
				} else {
					Logger.info("Will set user type " + ut.getName() + " (" + ut.getId() + ") on tenant " + newTenantId + " to user restriction maxcount of 0");
					tenantDao.updateMaxCount(newTenantId, ut.getContingentId(), 0);
				}
			}

            Logger.info("Setting PaymentUserInfo.cntngntUserTypeId for the tenantadmin to " + uts.getUserType(compositeId).getName() + '(' + compositeId + ')');
            puis.setUserType(compositeId, admin.getUserId(), newTenantId);
            Logger.info("Assigning user groups to tenantadmin");
            sr.getUserContingentManager().setUserGroups(admin.getUserId(), compositeId, newTenantId);
        } catch (SecSignException | ValidationException e) {
			throw new WorkflowException("Can't assign user type to tenant", 500, e);
		}
	}

    /** Refuses the request with 403 unless the session may manage the organizations of its org. */
    private void requireAuthorized(@NotNull RequestContext ctx, @NotNull Connection conn) throws WorkflowException, SQLException {
        // Uses the same check that doGet branches on, but turns a failure into 403 instead of a
        // narrower read.
        if (!ctx.isOrgOfCurrentUser(getOrgId(), conn)) {
            throw new WorkflowException("The session may not manage organizations.", 403);
        }
    }

    /** The named HTML patterns, one after the other. */
    @NotNull
    private StringBuilder loadPatterns(@NotNull String... names) {
        // Concatenates the patterns in argument order. Later placeholder replacement covers all of
        // them at once.
        StringBuilder patterns = new StringBuilder();
        for (String name : names) {
            patterns.append(loadPattern(name));
        }
        return patterns;
    }

    /**
     * Adds "orgid", which render uses to recognize a detail response, and the base URL looked up
     * for the org's id.
     */
    private static Map<String,Object> toOrganizationMap(@NotNull Org org) {
    	Map<String,Object> map = AbstractDao.toMap(org);
    	map.put("orgid", org.getId());
        map.put("baseurl", UrlUtils.getBaseUrl(org.getId()));
    	return map;
    }

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return DASHBOARD_SESSION_TYPES;
	}

    @Override
    public StringBuilder render() {

        // Only a top-level map built by toOrganizationMap carries "orgid". The list response nests
        // those maps under string ids, so its top level has no such key. Every response without
        // "orgid" is rendered with the list view.
        if(responseData.containsKey("orgid")) {
        	return buildOrgDetailsHtml();
        } else {
        	return buildOrgListHtml();
        }
    }

    /**
     * Builds the HTML for the list of organizations
     * @return
     */
	private final StringBuilder buildOrgListHtml() {
		// Fills the session-org tokens once in the header patterns. It then appends one item per
		// organization, sorted by "shortname", each copied from the item template before its
		// tokens are replaced. "%issessionorg%" compares the entry's "id" with the session org.
		// "%istenant%" is true when "parentorgid" is not null.
		StringBuilder builder = loadPatterns("pattern/pattern_org_inherit_config.html",
                "pattern/pattern_org_create_update_org_tenant.html");
		builder.append(openListView("org"));

		List<String> orgKeys = sortKeys(responseData, "shortname");
        
		Long currentOrg = getOrgId();
		String baseUrl = UrlUtils.getBaseUrl(currentOrg);
		StringUtils.replaceTokens(builder, MapUtil.zip(new String[] {"%currentorg%","%currentbaseurl%","%orgistenant%"},
				new String[] {String.valueOf(currentOrg),baseUrl,String.valueOf(OrgManager.isTenantCached(currentOrg))}));

		StringBuilder itemTemplate = loadPattern("pattern/pattern_org_listitem.html");
		for(String okey : orgKeys) {
			@SuppressWarnings("unchecked")
			Map<String, Object> organization = (Map<String, Object>) responseData.get(okey);
			Map<String,String> map = toPlaceholderMap(organization);
            map.put("%issessionorg%", String.valueOf(((Long)organization.get("id")).equals(currentOrg)));
        	map.put("%istenant%", ((Boolean)(organization.get("parentorgid") != null)).toString());
			StringBuilder item = new StringBuilder(itemTemplate);
			StringUtils.replaceTokens(item, map);
			builder.append(item);
		}
		
		builder.append(loadPattern("pattern/pattern_listview_end.html"));
		return builder;
	}

    /**
     * The details of one organization are returned.
     * 
     * @return
     */
	private final StringBuilder buildOrgDetailsHtml() {
		// Loads the three detail patterns in order and replaces their placeholders from the whole
		// detail map in one pass.
		StringBuilder builder = loadPatterns(
                "pattern/pattern_org_inherit_config.html",
                "pattern/pattern_org_details.html",
                "pattern/pattern_secsignid_create_admin_secsignid.html"
        );
	
		StringUtils.replaceTokens(builder, toPlaceholderMap(responseData));
		return builder;
	}

}
