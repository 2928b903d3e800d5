package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserConfig;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import welroren.mobile.bo.LoginType;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;
import welroren.mobile.bo.TransRelHstry;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.PaymentUserInfo;
import welroren.pintan.bo.PinTanAdmin;
import welroren.secpki.bo.IdentifiedUser;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfileShadow;
import welroren.user.bo.Person;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UsrCntngntAssign;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.ExtPersDatShadow;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserId;
import java.text.ParseException;
import welroren.user.bo.VisibilityType;
import java.util.function.Consumer;
import java.util.function.Supplier;
import welroren.bo.Contact;
import welroren.user.bo.UserRole;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserStatusShadow;
import welroren.user.bo.FourEyesPrncplConf;
import welroren.user.bo.SmsProvConfig;
import welroren.secpki.bo.SoftSignUnit;
import welroren.bo.ContactType;
import welroren.mobile.bo.GrpLoginMethod;

public class SecSignIdUserService extends BasePatternPage {
	/** The base URL path of this REST service page. */
	public static String basePath = "/rest/v1/SecSignId";

	private static final String[] resourceNames = {"secsignid", // page 0
			"restoration",                      // page 1
			"groups",                           // page 2
			"usergroups",                       // page 3
			"fido",                             // page 4
			"smartcard",                        // page 5
			"password",                         // page 6
			"devices",                          // page 7
			"person",                           // page 8

			"idprofile",                        // page 9

			"shippingaddress",                  // page 10
			"extdata",                          // page 11
			"status",                           // page 12
			"statistics",                       // page 13
			"history",                          // page 14
			"pwdstatistics",                    // page 15
			"bbs",                              // page 16
			"totp",                             // page 17
			"password",                         // page 18
			"certificate",                      // page 19
			"signunits",                        // page 20
			"sigimages",                        // page 21
			"usercontingent",                   // page 22
			"dltgraceperiod",                   // page 23
			"paymentinf",                       // page 24
	};

	static public String buildPath(Object secSignId) {
		return basePath + "/" + Objects.toString(secSignId, "").toLowerCase();
	}

    /**
     * These flags are written into the device and password patterns as "true" or "false".
     */
	private boolean adminPasswordChange;
	private boolean blockMobileDevice;
	private boolean canUnblockDevices;
	private IdProfileConf idProfileConf;
	private UserConfig userConfig;

	/** Permissions for the external user details, including the personal data. */
	private static String[] userDetailsExtPermissions = {"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber"};

	/** Permissions for the external identifiers of the user details. */
	private static String[] userDetailsExtIdPermissions = {"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber"};

	/**
	 * Returns the core service of the service registry, wrapping a failure into an
	 * unchecked exception.
	 */
	private final SecSignIdService coreService() {
		try {
			return ServiceLocator.getInstance().getSecSignIdService();
		}
		catch (RestException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * This method checks whether the user session is allowed to do anything
	 * on the requested path of this REST service page.
	 *
	 * @param dbConn  an open database connection
	 * @return <code>true</code> if the specified path access is allowed with the
	 *         current session, <code>false</code> if not
	 */
	@Override
	public boolean checkAccess(
			Connection dbConn)  // I: an open database connection
	{
		boolean checkTOTPSecrets = !((!isAdminSession() && !isInternalUser()) || isWriteRequest());
		boolean checkTOTPSecretUpdate = isTotpRequest() && isWriteRequest();

		if (checkTOTPSecrets || checkTOTPSecretUpdate) {
			final long devices = countTotpDevices(dbConn);
			final long softKeys = countAllSecSignIds(dbConn);

			if (devices < 1 && softKeys < 1) {
				if (checkTOTPSecretUpdate && hasPathSegment("createqrcode") ||
						hasPathSegment("exist") ||
						hasPathSegment("totpallowed")) {
					accessAllowed = false;
				}
				else if (checkTOTPSecrets) {
					accessAllowed = false;
				}
			}
			else if (checkTOTPSecretUpdate && hasPathSegment("totpallowed")) {
				accessAllowed = false;
			}
		}

		return accessAllowed;
	}

	/**
	 * Checks whether the first path segment is the SecSign ID of the session user.
	 */
	private final boolean isSessionUser() {
		return (getPathSegmentCount() >= 1) && (session != null) &&
				(session.getLoggedInSecSignId() != null) && session.getLoggedInSecSignId().equalsIgnoreCase(getPathSegment(0));
	}

	@Override
	protected String[] getResourceNames() {
		return resourceNames;
	}

	/** Whether {@link #checkAccess(Connection)} admits the request; the TOTP rules there clear it. */
	private boolean accessAllowed = true;

	/** Whether the session is one of the administration dashboard. */
	private boolean isAdminSession() {
		return session != null && DASHBOARD_SESSION_TYPES.contains(session.getSessionType());
	}

	/** Whether the session's user belongs to the main organisation. */
	private boolean isInternalUser() {
		return session != null && Objects.equals(session.getOrgId(), MAIN_ORG_ID);
	}

	/** Whether the request addresses an existing SecSign ID rather than creating one. */
	private boolean isWriteRequest() {
		return getPathSegmentCount() > 0 && !hasPathSegment("sbduser", "usergroup", "org");
	}

	/** Whether the request concerns the TOTP secret of a SecSign ID. */
	private boolean isTotpRequest() {
		return hasPathSegment("totp") || "totpsecret".equalsIgnoreCase(getParameter("update"));
	}

	/** The number of SecSign IDs with a TOTP secret, in all organisations. */
	private long countTotpDevices(Connection connection) {
		SecSignID filter = new SecSignID();
		filter.setNotNullColumns("totpSecret");
		try {
			return new SecSignIdLookup(RequestContext.getCurrent(), getDatabase()).count(filter, connection);
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot count the TOTP devices: " + e.getMessage(), e);
		}
	}


	@Override
	protected void doGet(
			RequestContext secService,  // A: the SecService object
			Connection dbConn)          // I: an open database connection
					throws SQLException, ServiceException, WorkflowException {
		adminPasswordChange = hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPassword");
		userConfig = ServiceLocator.getInstance().getUserConfigDao().loadUserConfig(getOrgId());
		if (getPathSegmentCount() == 2) {
			SecSignID[] sigids = null;
			SecSignID sigid;

			//
			// Returns the user details for an external user matching the given
			// external GUID/extPersonId/EPPN of the specified organisation.
			//
			if (getPathSegment(0).equalsIgnoreCase("guid")) {
				sigids = DaoFactory.getDao(SecSignIdLookup.class).findByGuid(getPathSegment(1), getOrgId(), dbConn);
			}
			else if (getPathSegment(0).equalsIgnoreCase("eppn")) {
				sigids = DaoFactory.getDao(SecSignIdLookup.class).findByEppn(getPathSegment(1), getOrgId(), dbConn);
			}
			else if (getPathSegment(0).equalsIgnoreCase("extpersonid")) {
				sigids = DaoFactory.getDao(SecSignIdLookup.class).findByPersonId(getPathSegment(1), getOrgId(), dbConn);
			}
			else {
				throw unknownEndpoint();
			}
			if ((sigids == null) || (sigids.length < 1)) {
				throw new WorkflowException("A SecSign ID could not be found via " + getPathSegment(0) + " with value " + getPathSegment(1) + ".", 404);
			}
			else if (sigids.length > 1) {
				sigid = new UserStatusDao2(secService, getDatabase()).selectSingle(sigids, dbConn);
				if (sigid == null) {
					throw new WorkflowException("Found " + sigids.length + " SecSign IDs via " + getPathSegment(0) + " with value " + getPathSegment(1) + ".", 409);
				}
			}
			else {
				sigid = sigids[0];
			}

			//
			// If we get here, we have exactly one sigid to be used
			//
			Logger.info("Getting User Details for SecSign ID " + sigid.getSecSignId());
			responseData = buildUserDetails(sigid, secService, dbConn);
		}
		else if (getPathSegmentCount() == 1) {
			//
			// getUserDetails for the given secsignid.
			//
			responseData = resolve(SecSignIdRestPage.class, this).getSecSignIdDetails(getPathSegment(0), secService, dbConn); 
		}
		else if (getPathSegmentCount() == 0) {
			//
			// get the list of SecSign IDs.
			//
			responseData = getUserList(secService, dbConn);
			boolean cntngntsenabled = hasPermission("welroren.secsignid.rest.v2.UserContingent.updateUserContingentType") && Boolean.TRUE.equals(userConfig.getEnableUserContngnt()); 
			responseData.put("createcntngntusertypeenabled", cntngntsenabled);
		}
		else {
			throw badRequest("Invalid number of path segments.");
		}
	}

	@Override
	protected void doPost(
			RequestContext secService,  // A: the SecService object
			Connection dbConn)          // I: an open database connection
					throws SQLException, ServiceException, WorkflowException {
		/*
		 * check whether there is any SecSign ID in the database. If there is none,
		 * only the creation of the first SecSign ID is allowed.
		 */
		boolean secSignIdsExist = (countAllSecSignIds(dbConn) >= 1) || (countTotpDevices(dbConn) >= 1);
		
		if (secSignIdsExist) {
			if (session == null) {
				Logger.warn("Session is null in processPost of SecSign ID REST request.");
			}
			else {
				adminPasswordChange = hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPassword");
			}
			if (!isWriteRequest()) {
				if (hasPathSegment("sbduser")) {
					responseData = createSbdUser(secService, dbConn);
				}
				else if (hasPathSegment("usergroup") || hasPathSegment("org")) {
					/*
					 * admin or internal user creation.
					 */
					Long userGroupId = null;
					String ugparam = getParameter("usergroup");
					if (StringUtils.isNotBlank(ugparam)) {
						try {
							userGroupId = Long.valueOf(ugparam);
						}
						catch (NumberFormatException e) {
							throw new WorkflowException("No valid usergroup id specified: " + e.getMessage(), 400, e);
						}
					}
					Long orgId = null;
					ugparam = getParameter("org");
					if (StringUtils.isNotBlank(ugparam)) {
						try {
							orgId = Long.valueOf(ugparam);
						}
						catch (NumberFormatException e) {
							throw new WorkflowException("No valid org id specified: " + e.getMessage(), 400, e);
						}
					}
					if (userGroupId == null && orgId == null) {
						throw new WorkflowException("Neither org id nor usergroup specified for admin/internal user", 400);
					}
					responseData = createAdminSecSignId(orgId, userGroupId, secService, dbConn);
				}
				else {
					responseData = createSecSignIdUser(secService, dbConn);
				}
			}
			else if ((getPathSegmentCount() == 2) ||
					(getPathSegmentCount() == 3) || (getPathSegmentCount() == 4)) {
				String typetext;  // part of resource path

				if (getPathSegment(0).equalsIgnoreCase("guid")) {
					boolean doLock = Boolean.parseBoolean(getParameter("lock"));

					if (doLock) {
						updateUserStatusByExtGuid(getPathSegment(1), secService, dbConn);
					}
					else {
						throw methodNotAllowed();
					}
				}
				else if (getPathSegment(0).equalsIgnoreCase("extpersonid")) {
					SecSignID[] sigids = DaoFactory.getDao(SecSignIdLookup.class).findByPersonId(getPathSegment(1), getOrgId(), dbConn);
					SecSignID sigid;

					if ((sigids == null) || (sigids.length < 1)) {
						throw new WorkflowException("A SecSign ID could not be found via " + getPathSegment(0) + " with value " + getPathSegment(1) + ".", 404);
					}
					else if (sigids.length > 1) {
						sigid = new UserStatusDao2(secService, getDatabase()).selectSingle(sigids, dbConn);
						if (sigid == null) {
							throw new WorkflowException("Found " + sigids.length + " SecSign IDs via " + getPathSegment(0) + " with value " + getPathSegment(1) + ".", 409);
						}
					}
					else {
						sigid = sigids[0];
					}

					//
					// If we got here, we have one sigid object to be used.
					//
					updateByType(sigid.getSecSignId(), secService, dbConn);
				}
				else {
					String secSignId = getPathSegment(0).toLowerCase();
					typetext = getPathSegment(1).toLowerCase();
					String update = (getPathSegmentCount() == 3) ? getPathSegment(2).toLowerCase() : null;
	
					switch (typetext) {
						case "status":
							updateUserStatus(secSignId, secService, dbConn);
							break;
						case "password":
							if (update == null) {
								responseData = updateUserPassword(secSignId, secService, dbConn);
							}
							else if ("reset".equals(update)) {
								if ("otp".equalsIgnoreCase(getParameter("type"))) {
									resetPasswordWithTemporary(secSignId, secService, dbConn);
								}
								else {
									responseData = resetUserPassword(secSignId, secService, dbConn);
								}
							}
							if ("update".equals(update)) {
								responseData = updateUserPassword(secSignId, secService, dbConn);
							}
							break;
		
						case "extguid":
							updateExtGuid(secSignId, secService, dbConn);
							break;
		
						case "extpersonid":
							updateExtPersonId(secSignId, secService, dbConn);
							break;
		
						case "extcustomerid":
							updateExtCustomerId(secSignId, secService, dbConn);
							break;
		
						case "extdata":
							updateExtData(secSignId, secService, dbConn);
							break;
		
						default:
							throw unknownEndpoint();
					}
				}
			}
			//
			// any other number of path segments: update selected by the "update" parameter.
			//
			else {
				updateByType(getPathSegment(0), secService, dbConn);
			}
		}
		else { // there are no secsignid users at all in the database
			if (!isWriteRequest()) {
				//
				// Create the first SecSign ID.
				//
				responseData = createFirstSecSignId(secService, dbConn);
			}
			else {
				throw badRequest("Invalid number of path segments.");
			}
		}
	}
	
	private final void updateByType(
			String secSignId,
			RequestContext secService,
			Connection dbConn)
					throws WorkflowException, ServiceException, SQLException	{
		String type = getParameter("update");
		if (type == null) {
			throw methodNotAllowed();
		}
		switch (type.toLowerCase()) {
			case "migration":
				responseData = startSecSignIdMigration(secSignId, secService, dbConn);
				break;

			case "status":
				updateUserStatus(secSignId, secService, dbConn);
				break;

			case "restoration":
				responseData = enableRestoration(secSignId, secService, dbConn);
				break;

			case "groups":
				updateIdentityByName(secSignId, secService, dbConn);
				break;

			case "cntngntusertypeid":
				updateContingentUserType(secSignId, secService, dbConn);
				break;				
				
			case "idprofile":
				updateIdProfile(secSignId, secService, dbConn);
				break;

			case "sendconfirmmail":
				sendMailConfirmation(secSignId, secService, dbConn);
				break;
			case "confirmmail":
				/*
				 * This is the confirmation of a mail address.
				 */
				confirmVerifiedContactData(secSignId, true, false, false, secService, dbConn);
				break;

			case "sendconfirmsms":
				sendSmsConfirmation(secSignId, secService, dbConn);
				break;
			case "confirmmobilephonenr":
				/*
				 * This is the confirmation of a mobile phone number.
				 */
				confirmVerifiedContactData(secSignId, false, true, false, secService, dbConn);
				break;

			case "voicecallconfirm":
				/*
				 * Confirmation of a phone number via voice call is not supported.
				 */
				throw methodNotAllowed();
			case "confirmlandlinenr":
				/*
				 * This is the confirmation of a landline phone number.
				 */
				confirmVerifiedContactData(secSignId, false, false, true, secService, dbConn);
				break;

			case "pwd":
				responseData = updateUserPassword(secSignId, secService, dbConn);
				break;

			case "pwdreset":
				responseData = resetUserPassword(secSignId, secService, dbConn);
				break;

			case "logintype":
				updateLoginTypeFromRequest(secSignId, secService, dbConn);
				break;

			case "loginmethod":
				updateLoginTypeChecked(secSignId, secService, dbConn);
				break;

			case "totpsecret":
				checkAndUpdateTotpSecret(secSignId, secService, dbConn);
				break;

			case "extdata":
				updateExtData(secSignId, secService, dbConn);
				break;

			case "extguid":
				updateExtGuid(secSignId, secService, dbConn);
				break;

			case "extloginname":
			case "extusername":
				updateExtLoginName(secSignId, secService, dbConn);
				break;

			case "extpersonid":
				updateExtPersonId(secSignId, secService, dbConn);
				break;

			case "extcustomerid":
				updateExtCustomerId(secSignId, secService, dbConn);
				break;

			case "exteppnshibboleth":
				updateExtEppnShibboleth(secSignId, secService, dbConn);
				break;

			case "extemployeeno":
				updateExtEmployeeNumber(secSignId, secService, dbConn);
				break;
			case "bbs":
				responseData = updateBbsAndExportData(secSignId, secService, dbConn);
				break;
			case "softkey":
				updateSoftKey(secSignId, secService, dbConn);
				break;

			case "dltgraceperiod":
				updateDeletionGracePeriod(secSignId, secService, dbConn);
				break;
			default:
				throw methodNotAllowed();
		}
	}

	private final void updateContingentUserType(
			@NotNull String secSignId,
			@NotNull RequestContext secService,
			@NotNull Connection conn) throws WorkflowException, SQLException {
		Objects.requireNonNull(secSignId, "Cannot update contingent user type because secSignId is null");
		Objects.requireNonNull(secService, "Cannot update contingent user type because secService is null");
		Objects.requireNonNull(conn, "Cannot update contingent user type because dbConn is null");
		
		boolean isTestmandant = OrgManager.isTenant(getOrgId(), conn);
		boolean tenantAdmin = isTestmandant && hasPermission("welroren.secsignid.rest.v2.UserContingent.updateUserContingentTypeTenant");

		if (hasPermission("welroren.secsignid.rest.v2.UserContingent.updateUserContingentType") || tenantAdmin)
		{
			SecSignID secSignID = findSecSignId(secSignId, true, secService, conn);
			
			if (tenantAdmin && secSignID.getUserIdId().equals(getSessionUserIdId())) {
				throw new WorkflowException("Tenant admin is not allowed to update their own contingent user type", 403);
			}
			
			Long cntngntUserTypeId = getLongParameter("cntngntUserTypeId");
			if (isTestmandant) {
				checkTenantUserRestriction(secSignID, cntngntUserTypeId);
			}
			boolean setPermissions = isTestmandant || Boolean.TRUE.equals(getBooleanParameter("setaccessrights"));
			
			ServiceLocator.getInstance().getUserContingentManager().setPaymentUserType(secSignID, cntngntUserTypeId, setPermissions);
		} else {
			throw new WorkflowException("User is not allowed to update cntngntUserTypeId", 403);
		}
	}

	/**
	 * Checks whether updating the specified user will exceed the maximum number of
	 * users of the specified user type for the specified tenant. If the user is
	 * assigned the requested type already or the tenant has no user restriction,
	 * the method will pass without any warning.
	 *
	 * @param secSignID the user that is going to be modified.
	 * @param userTypeId the new user typ of the user
	 *
	 * @throws WorkflowException if the maximum of users of the requested type has
	 *                           already been reached or if the restriction could
	 *                           not be checked.
	 */
	private static void checkTenantUserRestriction(@NotNull SecSignID secSignID, @Nullable Long userTypeId)
			throws WorkflowException {
		Objects.requireNonNull(secSignID, "Cannot check tenant user restriction because secSignID is null");
		Objects.requireNonNull(secSignID.getUserIdId(), "Cannot check tenant user restriction because secSignID.getUserIdId() is null");
		Objects.requireNonNull(secSignID.getOrgId(), "Cannot check tenant user restriction because secSignID.getOrgId() is null");

		if (userTypeId == null) {
			// always allowed
			return;
		}

		PaymentUserInfoService paymentUserInfoService = ServiceLocator.getInstance().getPaymentUserInfoService();
		TenantUserRestrictionDao tenantUserRestrictionDao = ServiceLocator.getInstance().getTenantUserRestrictionDao();

		try {
			if (Objects.equals(paymentUserInfoService.getUserTypeId(secSignID.getUserIdId(), secSignID.getOrgId()),
					userTypeId)) {
				// always allowed: user type doesn't change
				return;
			}

			if (!tenantUserRestrictionDao.existsForOrg(secSignID.getOrgId())) {
				// always allowed: no restriction
				return;
			}

			int maxUsagesOfThisUserTypeByThisTenant = tenantUserRestrictionDao.getMaxCount(secSignID.getOrgId(),
					userTypeId);

			int currentUsagesOfThisUserTypeByThisTenant = paymentUserInfoService.countUsers(secSignID.getOrgId(),
					userTypeId);

			if (maxUsagesOfThisUserTypeByThisTenant <= currentUsagesOfThisUserTypeByThisTenant) {
				throw new WorkflowException(
						"Can't set user type because the maximum is " + maxUsagesOfThisUserTypeByThisTenant
								+ " and the tenant already has " + currentUsagesOfThisUserTypeByThisTenant
								+ " users of this type.",
						400);
			}

		} catch (SecSignException e) {
			throw new WorkflowException("Can't check TenantUserRestriction",
					500, e);
		}
	}

	@Override
	protected void doDelete(
			RequestContext secService,  // A: the SecService object
			Connection dbConn)          // I: an open database connection
					throws SQLException, ServiceException, WorkflowException {
		adminPasswordChange = hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPassword");
		if (getPathSegmentCount() == 3) {
			String secSignId = requestUrl.getPathParam("SecSignId");
			Long certId = requestUrl.getPathParamAsLong("Certificate");
			if ((secSignId != null) && (certId != null)) {
				deleteCertificate(secSignId, certId, secService, dbConn);
			}
			else {
				throw unknownEndpoint();
			}
		}
		else if (getPathSegmentCount() == 2) {
			if (getPathSegment(0).equalsIgnoreCase("guid")) {
				//
				// Delete the user belonging to this external guid.
				//
				deleteByGuid(getPathSegment(1), secService, dbConn);
			}
			else if (getPathSegment(1).equalsIgnoreCase("softkey")) {
				deleteSoftKey(getPathSegment(0), secService, dbConn);
			}
			else {
				throw unknownEndpoint();
			}
		}
		else if (getPathSegmentCount() == 1) {
			//
			// Delete all SecSign IDs given as parameter values.
			//
			String[] userIds = StringUtils.split(getPathSegment(0), ',');
			String comment = null;
			boolean dashboardCall = false;
			if (session != null && session.getLoggedInSecSignId() != null) {
				Logger.debug("DELETE SecSign ID REST request was called by SecSign ID " + session.getLoggedInSecSignId() + " in the dashboard, so we use the UserConfig behavior.");
				dashboardCall = true;
			}

			if (userIds == null) {
				return;
			}
			if(dashboardCall){
				comment = "Deleted in dashboard by user " + session.getLoggedInSecSignId();
			}

			processedCount = 0;
			totalCount = userIds.length;
			for (String secSignId : userIds) {
				processedCount++;
				progressMessage = "Deleting user '" + secSignId + "'";
				if (canceled) {
					throw new WorkflowException("Deletion of " + secSignId + " was canceled.", 422);
				}
				deleteUser(secSignId,dashboardCall,comment,secService, dbConn);
			}
		}
		else {
			throw badRequest("Invalid number of path segments.");
		}
	}

	private final void sendMailConfirmation(
			String secSignId,
			RequestContext secService,
			Connection conn)
					throws WorkflowException {
		if (!secSignId.equalsIgnoreCase(session.getLoggedInSecSignId()) &&
				!hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData")) {
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update idprofile data.", 403);
		}
		try {
			if (!ServiceLocator.getInstance().getUserDetailsService().sendEmailConfirmation(secSignId, getOrgId(), null, conn)) {
				throw new WorkflowException("Could not sent mail with mail address confirmation code to SecSign ID " + secSignId, 500);
			}
		}
		catch (MailException e) {
			if (e.getErrorCode() == 17) {
				throw new WorkflowException("Cannot send mail with mail address confirmation code to SecSign ID: " + e.getMessage(), 6500000, new String[] {secSignId}, e);
			}
			else {
				throw new WorkflowException("Cannot send mail with mail address confirmation code to SecSign ID: " + e.getMessage(), 500, e);
			}
		}
	}

	private final void sendSmsConfirmation(
			String secSignId,
			RequestContext secService,
			Connection conn)
					throws WorkflowException, SQLException {
		if (!secSignId.equalsIgnoreCase(session.getLoggedInSecSignId()) &&
				!hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData")) {
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update idprofile data.", 403);
		}
		try {
			InetAddress clientAddr = getClientAddress();
			String clientAddrStr = (clientAddr != null) ? clientAddr.getHostAddress() : null;
			String serverPrefix = getBaseUrl();
			Logger.debug("Will send an SMS with a new confirmation code for the updated mobile phone number of SecSign ID '" + secSignId + "'.");
			SecSignID userAccount = findSecSignId(secSignId, true, secService, conn);
			ServiceLocator.getInstance().getUserDetailsService().sendSmsConfirmation(userAccount, true, null,
					clientAddrStr, serverPrefix, getOrgId(), EMailPatternKind.NEW_TELEPHONE_NUMBER_CONFIRMATION_WITH_SMS_OTP,conn);
		}
		catch (MailException e) {
			if (e.getErrorCode() == 39) {
				throw new WorkflowException("Cannot send an SMS with a mobile phone number confirmation code to SecSign ID " + secSignId + " since no mobile phone number is known for it: " + e.getMessage(), 6500002, new String[] {secSignId}, e);
			}
			else {
				throw new WorkflowException("Cannot send an SMS with a mobile phone number confirmation code to SecSign ID " + secSignId + ": " + e.getMessage(), 500, e);
			}
		}
	}

	private final void deleteByGuid(
			String guid,
			RequestContext secService,
			Connection dbConn)
					throws WorkflowException {
		if (hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteSecSignIdForExtGUID")) {
			try {
				SecSignID[] sigids = DaoFactory.getDao(SecSignIdLookup.class).findByGuid(guid, getOrgId(), dbConn);
				if ((sigids == null) || (sigids.length < 1)) {
					throw new WorkflowException("Did not find a SecSign ID for given GUID", 404);
				}
				else if (sigids.length > 1) {
					throw new WorkflowException("Found " + sigids.length + " SecSign IDs via GUID with value " + guid + ".", 409);
				}

				//
				// Delete the secsignid that belongs to this guid
				//
				String username = sigids[0].getSecSignId();
				Logger.debug("Delete secsign id  '" + username + "' assigned to GUID '" + guid + "'.");
				DaoFactory.getDao(SecSignIdLookup.class).deleteSecSignId(username, getOrgId(), false, null, dbConn);
			}
			catch (WorkflowException e) {
				throw e;
			}
			catch (Exception e) {
				throw new WorkflowException("SecSignID cannot be deleted via guid: " + e.getMessage(), 500, e);
			}
		}
		else {
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to delete a SecSign ID via an extern guid.", 403);
		}
	}

	private final void deleteUser(
			String secSignId,
			boolean dashboardCall,
			String auditText,
			RequestContext secService,
			Connection dbConn)
					throws WorkflowException {

		if (hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId")) {
			if (secSignId.equalsIgnoreCase(session.getLoggedInSecSignId())) {
				throw new WorkflowException("User '" + session.getUserName() + "' cannot delete herself or himself.", 403);
			}

			Logger.debug("Deleting SecSignID  '" + secSignId + "'...");

			try {
				Logger.info("Deleting SecSign ID '" + secSignId + "'" + (dashboardCall ? " in the dashboard" : "") + (auditText != null ? ": " + auditText : "") + ".");
				DaoFactory.getDao(SecSignIdLookup.class).deleteSecSignId(secSignId, getOrgId(), true, getUserId() == null ? null : getUserId().getId(), dbConn);
			}
			catch (SQLException | ServiceException | ValidationException e) {
				throw new WorkflowException("Could not delete SecSignID with username '" + secSignId + "'.", e);
			}
		}
		else {
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to delete a SecSign ID.", 403);
		}
	}

	private final Map<String, Object> getUserList(
			RequestContext secService,
			Connection dbConn)
					throws SQLException, WorkflowException, ServiceException {
		boolean forRegistCreation = false;

		if (!hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserList")) {
			forRegistCreation = hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserListForRegistAuthAdmin");
			if (!forRegistCreation) {
				//
				// don't allow the caller to see any SecSign ID
				//
				throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get the list of SecSign IDs.", 403);
			}
		}
		return resolve(SecSignIdRestPage.class, this).listUsers(forRegistCreation, secService, dbConn);
	}

    //<editor-fold desc="SecSignIdUserService.2">
    /**
     * Builds the details of one SecSignID as a map with a single entry: its SecSign ID string
     * mapped to a map of sections. A section is added only when it is requested and the caller may
     * see it. A section that was only implicitly requested and is not permitted is left out
     * without an error, while an explicitly requested one raises a 403. As side effects the call
     * sets blockMobileDevice and canUnblockDevices (only when devices are requested) and rebuilds
     * idProfileConf.
     */
    final Map<String, Object> buildUserDetails(SecSignID secSignID, RequestContext rc, Connection con) throws SQLException, WorkflowException, ServiceException {
        if (userConfig == null) {
            // reached through another resource of the request, which did not load it
            userConfig = ServiceLocator.getInstance().getUserConfigDao().loadUserConfig(getOrgId());
        }
        boolean hasPermissionDetails = hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails");
        boolean isCurrentSecSignId = secSignID.getSecSignId().equalsIgnoreCase(session.getLoggedInSecSignId());
        UserStatusDao2 userStatusDao = new UserStatusDao2(rc, getDatabase());
        UserStatus userStatus = userStatusDao.findCurrentStatus(con, secSignID.getUserIdId());
        // Ident service workers get their limited access only while the target user's current
        // status type id is 7. This flag also opens the person, idprofile, status and extdata
        // sections below.
        boolean isIdentWorker = hasAnyRole(new UserRole2[]{UserRole2.IDENT_SERVICE_WORKER}) && Long.valueOf(7L).equals(userStatus.getUserStatusTypeId());
        boolean hasAccess = hasPermissionDetails || isCurrentSecSignId;
        // Without general access only permitted ident service workers may go on; they still get no general access
        if (!hasAccess && (!hasAnyPermission(SecSignIdMethodCatalog.userDetailsQueries) || !isIdentWorker)) {
            throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get any details of this SecSign ID.", 403);
        }
        Map<String, Object> allData = new HashMap<>();
        Map<String, Object> data = new HashMap<>();
        // The basic secsignid block needs general access, so an ident worker who passed the check
        // above still never gets it.
        if (isRequested("secsignid") && hasAccess) {
            Map<String, Object> tmpList = buildSecSignIdInfo(secSignID);
            Map<String, Object> secSignIdShadow;
            if (hasPermission("welroren.secsignid.rest.v1.SecSignId.resetUserPassword") || hasPermission("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId")) {
                SecSignIdShadowService shadowDao = new SecSignIdShadowService(rc, getDatabase());
                try {
                    SecSignIDShadow shadow = shadowDao.findShadow(secSignID.getId(), getOrgId(), con);
                    if (shadow != null) {
                        secSignIdShadow = buildShadowDetails(shadow);
                        secSignIdShadow.put("shadowactiontype", shadow.getShadowActionType());
                        tmpList.put("shadow", secSignIdShadow);
                    }
                } catch (ServiceException e) {
                    // Error code 2 from findShadow leaves out the shadow entry and the block is
                    // still returned. Every other service error propagates and aborts the whole
                    // call.
                    if (e.getErrorCode() != 2) {
                        throw e;
                    }
                }
            }
            Integer[] loginMethodIds = allowedLoginMethods(secSignID.getSecSignId(), rc, con);
            // The ids and the names built below keep the same order, so loginmethodids and
            // loginmethodsnames line up index for index.
            tmpList.put("loginmethodids", StringUtils.wrap(Arrays.toString(loginMethodIds), '[', ']'));
            String[] loginMethodsNames = new String[loginMethodIds.length];
            for (int i = 0; i < loginMethodIds.length; i++) {
                loginMethodsNames[i] = LoginType.getName(loginMethodIds[i]);
            }
            tmpList.put("loginmethodsnames", String.join(", ", loginMethodsNames));
            data.put("secsignid", tmpList);
        }
        if (isRequested("password")) {
            // Owning the ID is not enough here. Only getUserDetails or the section's own
            // permission unlocks password data, unlike the sections checked against hasAccess. The
            // same stricter rule applies to restoration, paymentinf, person and shippingaddress.
            if (!hasPermissionDetails && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword")) {
                if (isExplicitlyRequested("password")) {
                    throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get password details of secsign id user.", 403);
                }
            } else {
                Map<String, Object> password;
                password = new HashMap<>();
                // The LDAP and OIDC logins are read from session, the caller, not from
                // secSignID.
                password.put("ldaplogin", (session.getLdapCredentials() != null));
                password.put("oidclogin", (session instanceof OidcSession));
                password.put("iscurrentsecsignid", isCurrentSecSignId);
                data.put("password", password);
            }
        }
        if (isRequested("restoration")) {
            if (!hasPermissionDetails && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration")) {
                if (isExplicitlyRequested("restoration")) {
                    throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get restoration details of secsign id user.", 403);
                }
            } else {
                // The access update runs before the restoration details are built, on every call
                // that returns this section.
                new DeviceService(rc).updateAccess(secSignID, getParameter("accesstoken"), con);
                data.put("restoration", buildRestorationDetails(secSignID, rc, con));
            }
        }
        if (isRequested("totp")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp")) {
                if (isExplicitlyRequested("totp")) {
                    throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get TOTP details of secsign id user.", 403);
                }
            } else {
                data.put("totp", getTotpDetails(secSignID));
            }
        }
        if (isRequested("groups") || isRequested("usergroups")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups")) {
                // Both "groups" and "usergroups" select this section, but only an explicit
                // "groups" request turns a denial into a 403.
                if (isExplicitlyRequested("groups")) {
                    throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get usergroups details of secsign id user.", 403);
                }
            } else {
                data.put("groups", getUserGroups(secSignID, rc, con));
            }
        }
        if (isRequested("devices")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices")) {
                if (isExplicitlyRequested("devices")) {
                    throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get devices details of secsign id user.", 403);
                }
            } else {
                data.put("devices", getMobileDevices(secSignID, rc, con));
            }
            // These flags are set whenever devices are requested, even when the device list itself
            // was withheld. They are instance fields, so on calls without devices they keep their
            // previous value.
            boolean updateMdDetailsFlag = hasPermission("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices");
            boolean blockFlag = hasPermission("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices");
            boolean unblockFlag = hasPermission("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices");
            blockMobileDevice = updateMdDetailsFlag || blockFlag;
            canUnblockDevices = updateMdDetailsFlag || unblockFlag;
        }
        // When user contingents are disabled in userConfig this section is skipped entirely, even
        // if it was explicitly requested. paymentinf below behaves the same way.
        if (isRequested("usercontingent") && userConfig.getEnableUserContngnt()) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v2.UserContingent.getUserContingent")) {
                if (isExplicitlyRequested("usercontingent")) {
                    throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get user contingent details of secsign id user.", 403);
                }
            } else {
                data.put("usercontingent", getUserContingentDetails(secSignID, rc, con));
            }
        }
        if (isRequested("paymentinf") && userConfig.getEnableUserContngnt()) {
            if (!hasPermissionDetails && !hasPermission("welroren.secsignid.rest.v2.UserContingent.getUserContingentType")) {
                if (isExplicitlyRequested("paymentinf")) {
                    throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get payment user info details of secsign id user.", 403);
                }
            } else {
                data.put("paymentinf", getPaymentUserInfo(secSignID, rc, con));
            }
        }
        if (isRequested("person")) {
            if (!hasPermissionDetails && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact") && !isIdentWorker) {
                if (isExplicitlyRequested("person")) {
                    throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get person data of secsign id user.", 403);
                }
            } else {
                data.put("person", getContactAndPersonTable(secSignID, rc, con));
            }
        }
        if (isRequested("idprofile")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile") && !isIdentWorker) {
                if (isExplicitlyRequested("idprofile")) {
                    throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get idprofile data of secsign id user.", 403);
                }
            } else {
                Map<String, Object> idprofile;
                idprofile = getIdProfileDetails(secSignID, rc, con);
                idprofile.put("ldapprofile", (session.getLdapCredentials() != null));
                idprofile.put("oidcprofile", (session instanceof OidcSession));
                idprofile.put("iscurrentsecsignid", isCurrentSecSignId);
                data.put("idprofile", idprofile);
            }
        }
        if (isRequested("shippingaddress")) {
            if (!hasPermissionDetails && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserShippingAddress")) {
                if (isExplicitlyRequested("shippingaddress")) {
                    throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get shippding address data of secsign id user.", 403);
                }
            } else {
                data.put("shippingaddress", getShippingAddress(secSignID, rc, con));
            }
        }
        if (isRequested("status")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus") && !isIdentWorker) {
                if (isExplicitlyRequested("status")) {
                    throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get status of secsign id user.", 403);
                }
            } else {
                Map<String, Object> status;
                status = getUserStatusDetails(secSignID, rc, con);
                status.put("ident", isIdentWorker);
                data.put("status", status);
            }
        }
        if (isRequested("extdata")) {
            boolean extUsernameAllowed = hasAccess || hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername");
            boolean extMethodsAllowed = hasPermissionDetails || hasAnyPermission(userDetailsExtPermissions);
            // Any one of the three grants is enough. Ident workers also receive the external
            // GUIDs.
            if (extMethodsAllowed || extUsernameAllowed || isIdentWorker) {
                Pair extData = getExtPersonData(secSignID, rc, con);
                // The first element of the pair is the extended data map. The second is the GUID
                // string, which is nested under "extguids" in its own extguidmap section.
                data.put("extdata", (Map) extData.getFirst());
                String externalGUIDs = (String) extData.getSecond();
                Map<String, Object> extGUID = new HashMap<>();
                extGUID.put("extguids", externalGUIDs);
                data.put("extguidmap", extGUID);
            } else if (isExplicitlyRequested("extdata")) {
                throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get details of external person data id user.", 403);
            }
        }
        if (isRequested("remsigaccounts")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts")) {
                if (isExplicitlyRequested("remsigaccounts")) {
                    throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get details of remote signature accounts of user.", 403);
                }
            } else {
                data.put("remsigaccounts", getRemoteSigAccounts(secSignID, rc, con));
            }
        }
        if (isRequested("certificate")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates")) {
                if (isExplicitlyRequested("certificate")) {
                    throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get details of certificates of user.", 403);
                }
            } else {
                Pair certificates = getCertificates(secSignID.getUserIdId(), rc, con);
                data.put("softkeycertificates", certificates.getFirst());
                data.put("smartcardcertificates", certificates.getSecond());
            }
        }
        if (isRequested("bbs")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsBBSExport")) {
                if (isExplicitlyRequested("bbs")) {
                    throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get details bbs dates of user.", 403);
                }
            } else {
                data.put("bbs", getBbsExportData(secSignID, rc, con));
            }
        }
        if (isRequested("statistics")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics")) {
                if (isExplicitlyRequested("statistics")) {
                    throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get statistics of user.", 403);
                }
            } else {
                data.put("statistics", getUserStatistics(secSignID, rc, con));
            }
        }
        // pwdstatistics and history are selected through isRequestedOptional, but an explicit
        // request still decides between a 403 and silently leaving the section out.
        if (isRequested("pwdstatistics")) {
            if (hasAccess || hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics")) {
                data.put("pwdstatistics", getPasswordStatistics(secSignID, rc, con));
            } else if (isExplicitlyRequested("pwdstatistics")) {
                throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get password statistics of user.", 403);
            }
        }
        if (isRequested("history")) {
            if (hasAccess || hasPermission("welroren.secsignid.rest.v1.SecSignId.getHistory")) {
                data.put("history", getSecSignIdHistory(secSignID, rc, con));
            } else if (isExplicitlyRequested("history")) {
                throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get history of user.", 403);
            }
        }
        if (isRequested("sigimages")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages")) {
                if (isExplicitlyRequested("sigimages")) {
                    throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get details of signature images of user.", 403);
                }
            } else {
                data.put("sigimglist", AbstractDao.mapById(new SigImgRepository(rc, getDatabase()).findSigImages(secSignID.getUserIdId(), con), AbstractDao::toMap));
            }
        }
        if (isRequested("dltgraceperiod")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v2.SecSignId.getDeletionGracePeriod")) {
                if (isExplicitlyRequested("dltgraceperiod")) {
                    throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get deletion grace period details of secsign id user.", 403);
                }
            } else {
                data.put("dltgraceperiod", getDeletionGracePeriod(secSignID, rc, con));
            }
        }
        // This is the final guard. If no section could be returned, the caller has no general
        // access, and is neither a restricted user nor an RA admin with access to this ID, the
        // call fails with 403 instead of returning an empty map. isFromExternalSource is put in
        // afterwards, so it does not count toward the map being non-empty.
        if (MapUtil.isEmpty(data) && !hasAccess && !isRestrictedUser() && !resolve(SecSignIdRestPage.class, this).isAccessibleToRaAdmin(secSignID, con)) {
            throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get details of secsign id user.", 403);
        }
        boolean isExternalData;
        // Source type ids 2, 3 and 4 mark the ID as coming from an external source. Any other id,
        // including null, gives false.
        if (!Long.valueOf(3L).equals(secSignID.getSourceTypeId()) && !Long.valueOf(2L).equals(secSignID.getSourceTypeId()) && !Long.valueOf(4L).equals(secSignID.getSourceTypeId())) {
            isExternalData = false;
        } else {
            isExternalData = true;
        }
        data.put("isFromExternalSource", isExternalData);
        allData.put(secSignID.getSecSignId(), data);
        IdProfileConf config = ServiceLocator.getInstance().getIdProfileConfigService().getConfig(getOrgId());
        // idProfileConf is rebuilt on every call from defaults, and only the index values and the
        // status bar flag are taken from the caller's config.
        this.idProfileConf = new IdProfileConf();
        this.idProfileConf.setAllFieldsToDefaults();
        this.idProfileConf.setIndexMap(config.getIndexMap());
        this.idProfileConf.setShowUserStatusBar(config.getShowUserStatusBar());
        // Sections the configuration hides stay visible to admins only with the matching permission
        if (BooleanUtil.isTrue(config.getHideElemsForAdmin()) || !isAdminSession()) {
            AbstractDao.copyFields(config, this.idProfileConf);
        } else {
            if (!config.getShowCertificates() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates")) {
                this.idProfileConf.setShowCertificates(false);
            }
            if (!config.getShowSigImages() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages")) {
                this.idProfileConf.setShowSigImages(false);
            }
            if (!config.getShowTOTPInDetails() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp")) {
                this.idProfileConf.setShowTOTPInDetails(false);
            }
            if (!config.getShowFidoInDetails() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices")) {
                this.idProfileConf.setShowFidoInDetails(false);
            }
            if (!config.getShowSmartcard() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards")) {
                this.idProfileConf.setShowSmartcard(false);
            }
            if (!config.getShowUserContgnt() && !hasPermission("welroren.secsignid.rest.v2.UserContingent.getUserContingent")) {
                this.idProfileConf.setShowUserContgnt(false);
            }
            if (!config.getShowTSPQuota() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas")) {
                this.idProfileConf.setShowTSPQuota(false);
            }
            if (!config.getShowRemSigAccnts() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts")) {
                this.idProfileConf.setShowRemSigAccnts(false);
            }
            if (!config.getShowDevices() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices")) {
                this.idProfileConf.setShowDevices(false);
            }
            if (!config.getShowUserGroups() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups")) {
                this.idProfileConf.setShowUserGroups(false);
            }
            if (!config.getShowExtPersonData() && !hasAnyPermission(userDetailsExtIdPermissions)) {
                this.idProfileConf.setShowExtPersonData(false);
            }
            if (!config.getShowExtendedData() && !hasAnyPermission(userDetailsExtPermissions)) {
                this.idProfileConf.setShowExtendedData(false);
            }
            if (!config.getShowUserStatus() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus")) {
                this.idProfileConf.setShowUserStatus(false);
            }
            // History stays visible when the caller holds either the getHistory or the statistics
            // permission.
            if (!config.getShowHistory() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getHistory") && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics")) {
                this.idProfileConf.setShowHistory(false);
            }
            if (!config.getShowPassword() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword")) {
                this.idProfileConf.setShowPassword(false);
            }
            if (!config.getShowRestoration() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration")) {
                this.idProfileConf.setShowRestoration(false);
            }
            if (!config.getShowProfileData() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile")) {
                this.idProfileConf.setShowProfileData(false);
            }
            if (!config.getShowPersonData() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact")) {
                this.idProfileConf.setShowPersonData(false);
            }
        }
        return allData;
    }
    /**
     * Returns the user's remote signature accounts keyed by account id string. The LinkedHashMap
     * keeps the order in which findRemSigAccounts returned them.
     */
    private final Map<String, Object> getRemoteSigAccounts(SecSignID secSignID, RequestContext rc, Connection con) throws ServiceException, SQLException, WorkflowException {
        Logger.debug("Get remote signature accounts of secsign id '" + secSignID + "'");
        List<RemSigProvAccnt> accnts = new AccountUrlResolver(rc, getDatabase()).findAccounts(secSignID.getUserIdId(), (Long) null, getOrgId(), con);
        final Map<String, Object> result = new LinkedHashMap<>();
        for (RemSigProvAccnt accnt : accnts) {
            Map<String, Object> accntRef = buildRemSigAccountDetails(accnt);
            accntRef.put("remsigprovidername", RemSigProvTypeRepository.getProviderName(accnt.getRemSigProvTypeId()));
            String signCloudWebUrl = RemSigProvTypeRepository.getProviderUrl(accnt.getRemSigProvTypeId());
            accntRef.put("weburl", signCloudWebUrl);
            String signMeUsername = StringUtils.mask(accnt.getSignMeIdentityId(), 3, true, '%', 1);
            boolean hasSignMeIdentityId = accnt.getSignMeIdentityId() != null;
            // The constant handed to resolveSignMeUsername depends only on whether the account has
            // a sign-me identity id.
            String signCloudName = hasSignMeIdentityId ? "53000121" : "50012034";
            accntRef.put("signmeusername", localize(signCloudName));
            // Accounts with a sign-me identity id show its masked form. All others show the plain
            // username.
            String usernameOrSignMeIdentityId = hasSignMeIdentityId ? signMeUsername : accnt.getRemSigProvUsername();
            accntRef.put("usernameorsignmeidentityid", usernameOrSignMeIdentityId);
            BaseState state = ServiceLocator.getInstance().getRemoteSignatureService().getCachedIdentityState(AccountUrlResolver.getAccountIdentifier(accnt), accnt.getRemSigProvTypeId());
            // "App" is reported only when a state exists and uses the app method. A missing state gives
            // "SMS".
            String secondFactorAuthMethod = (state != null && state.isAppMethod()) ? "App" : "SMS";
            accntRef.put("2famethod", secondFactorAuthMethod);
            result.put(accnt.getId().toString(), accntRef);
        }
        return result;
    }
    /**
     * Collects status counts and last-event dates for one SecSignID. A failure on the unfrozen
     * lookup is stored in the result and the method continues, while a missing current status
     * aborts it.
     */
    private final Map<String, Object> getUserStatistics(SecSignID secSignID, RequestContext rc, Connection con) throws ServiceException, SQLException, WorkflowException {

        Logger.debug("Get user statistics of secsign id '" + secSignID + "'");

        Map<String, Object> result = new HashMap<>();
        long start = System.currentTimeMillis();

        UserStatusDao2 userStatusBl = new UserStatusDao2(rc, getDatabase());
        UserStatusDao2 userStatusDao = new UserStatusDao2(rc, getDatabase());

        boolean lastUnfrozenDateNull = false;

        final Date lastFrozenDate = secSignID.getLastFrozenDate();
        result.put("lastfrozendate", lastFrozenDate);

        // Without a freezing date, lastunfrozen is null and no status lookup is made.
        if (lastFrozenDate == null) {
            result.put("lastunfrozen", null);
        } else {
            // Search for the first active status after the last freezing.
            try {
                UserStatus unfrozenStatus = userStatusBl.getStatusAt(1, lastFrozenDate, con, secSignID.getUserIdId());
                if (unfrozenStatus != null) {
                    result.put("lastunfrozen", unfrozenStatus.getStatusChangeDate());
                } else {
                    // No such status yet; the last activation date is used further below.
                    lastUnfrozenDateNull = true;
                }
            } catch (Exception e) {
                Logger.error(e);
                // On failure the error message string is stored under lastunfrozen instead of a
                // date, and the remaining statistics are still collected.
                result.put("lastunfrozen", e.getMessage());
            }
        }

        final UserStatus currentUserStatus = userStatusDao.findCurrentStatus(con, secSignID.getUserIdId());
        // Every count below depends on the current status, so a missing one aborts the whole
        // statistics call with 500.
        if (currentUserStatus == null) {
            throw new WorkflowException("Could not get last user status. Last user status is null", 500);
        }

        result.put("pwdfailedcount", currentUserStatus.getPinErrorCount());

        final UserStatusHistory frozens = new UserStatusHistory();
        frozens.setUserIdId(secSignID.getUserIdId());
        frozens.setUserStatusTypeId(4L);
        long frozenCount = new UserStatusHistoryDao2(rc, getDatabase()).count(frozens, con);
        // The current status is added on top of the history count. Example: 2 history entries of
        // type 4 plus a current status of type 4 give a frozencount of 3. blockcount works the
        // same way for type 2.
        if (currentUserStatus.getUserStatusTypeId().intValue() == 4) {
            frozenCount += 1;
        }
        result.put("frozencount", frozenCount);

        final UserStatusHistory blocks = new UserStatusHistory();
        blocks.setUserIdId(secSignID.getUserIdId());
        blocks.setUserStatusTypeId(2L);
        long blockCount = new UserStatusHistoryDao2(rc, getDatabase()).count(blocks, con);
        Date lastBlocked = null;
        // A current type 2 status supplies its own change date. Otherwise the latest type 2 status
        // is looked up, and lastblockdate stays null when there is none.
        if (currentUserStatus.getUserStatusTypeId().intValue() == 2) {
            blockCount += 1;
            lastBlocked = currentUserStatus.getStatusChangeDate();
        } else {
            UserStatus blockedStatus = userStatusBl.getLatestStatus(2, con, secSignID.getUserIdId());
            if (blockedStatus != null) {
                lastBlocked = blockedStatus.getStatusChangeDate();
            }
        }

        result.put("blockcount", blockCount);
        result.put("lastblockdate", lastBlocked);

        Date lastActivated = null;
        if (currentUserStatus.getUserStatusTypeId().intValue() == EmailValidator.STATUS_ACTIVE) {
            lastActivated = currentUserStatus.getStatusChangeDate();
        } else {
            UserStatus activeStatus = userStatusBl.getLatestStatus(EmailValidator.STATUS_ACTIVE, con, secSignID.getUserIdId());
            if (activeStatus != null) {
                lastActivated = activeStatus.getStatusChangeDate();
            }
        }

        result.put("lastactivatedate", lastActivated);

        // The fallback takes lastActivated, which is itself null when the user never had a type 1
        // status.
        if (lastUnfrozenDateNull) {
            result.put("lastunfrozen", lastActivated);
        }

        UsageLogBl usageLogBl = new UsageLogBl(rc, getDatabase());
        String serviceUrl = null;
        // The last use is filtered by service URL only when the feature is enabled and the caller
        // is viewing their own ID. Otherwise null is passed.
        if (isFeatureEnabled("serviceurl") && secSignID.getSecSignId().equalsIgnoreCase(session.getLoggedInSecSignId())) {
            serviceUrl = getBaseUrl();
        }
        SecSignIDUse use = usageLogBl.getLastUse(secSignID.getId(), serviceUrl, con);

        final Map<String, Object> m = new HashMap<>();

        if (use != null) {
            m.put("lastlogin", use.getCreationDate());
            String loginAddr = use.getLoginAddress();
            if (StringUtils.isNotBlank(loginAddr) && !loginAddr.startsWith("http://") && !loginAddr.startsWith("https://")) {
                loginAddr = "https://" + loginAddr;
            }
            m.put("lastloginaddr", loginAddr);
            m.put("lastloginplugin", use.getPluginName());
            m.put("lastloginservice", use.getServiceName());
        } else {
            // The same four keys are always present and are null when there is no recorded use.
            m.put("lastlogin", null);
            m.put("lastloginaddr", null);
            m.put("lastloginplugin", null);
            m.put("lastloginservice", null);
        }

        result.putAll(m);

        TransRelHstryBL trs = new TransRelHstryBL(rc, getDatabase());
        TransRelHstry tr = trs.findLatestByUser(secSignID.getUserIdId(), con);

        if (tr != null) {
            result.put("lasttransactiondate", tr.getCreationDate());
        } else {
            result.put("lasttransactiondate", null);
        }

        SecSignIDUse lastDenied = usageLogBl.getLastUseOfType(secSignID.getId(), SecSignIDUseType.UseType.USE_TYPE_DENY_SESSION, con);
        if (lastDenied != null) {
            result.put("lastdenieddate", lastDenied.getCreationDate());
        } else {
            result.put("lastdenieddate", null);
        }

        long end = System.currentTimeMillis();

        Logger.info("User statistics for '" + secSignID.getSecSignId() + "' took " + (end - start) + "ms.");

        return result;
    }

    protected Map<String, Object> getUserDetails(String secSignIdString, RequestContext rc, Connection con) throws ServiceException, SQLException, WorkflowException {
        final SecSignID secSignID = findSecSignId(secSignIdString, true, rc, con);
        return getPasswordStatistics(secSignID, rc, con);
    }
    //</editor-fold>

    //<editor-fold desc="SecSignIdUserService.3">
/**
 * Builds the per-section maps of a SecSign ID's user details: password statistics, external person
 * data, contact data, ID profile, deletion grace period, payment info, contingents, devices and
 * groups.
 */

	/**
	 * Get a map of usage data for a SecSign ID.
	 * 
	 * The map contains the following elements:
	 * <ul>
	 * <li>secsignid: the SecSign ID user name</li>
	 * <li>email: the verified email address</li>
	 * <li>extpersonid: the external person ID</li>
	 * <li>extcustomerid: the external customer ID</li>
	 * <li>useridid: the user ID</li>
	 * <li>statustypeid: the status type ID</li>
	 * <li>statustext: the official description of the status type ID (in the current language)</li>
	 * <li>statuschangedescr: arbitrary text to explain the status change</li>
	 * <li>statuschangedate: the date when the current status was set</li>
	 * <li>statuschangedby: data about who set the status ID</li>
	 * <li>devices: a list of all devices where os version, type, remaining attempts and authToken update dates are present.</li>
	 * <li>lastuseddevice: the device with the most recent authToken update date</li>
	 * <li>loginerrorcount: the overall number of failed login attempts</li>
	 * <li>maxconsecauthfailures: maximum number of allowed consecutive authentication failures</li>
	 * <li>maxoverallauthfailures: maximum number of allowed (overall) authentication failures</li>
	 * </ul>
	 * @param secSignId
	 *            the SecSign ID
	 * @return the map of usage data
	 * @throws ServiceException
	 * @throws SQLException
	 * @throws WorkflowException 
	 */
	private final Map<String, Object> getPasswordStatistics(SecSignID secSignId, RequestContext context,
			Connection con) throws ServiceException, SQLException, WorkflowException {

		Logger.debug("Get password statistics data of secsign id '" + secSignId + "'");

		// LinkedHashMap keeps the keys in the order they are put, so the result lists them in that
		// order.
		Map<String, Object> usage = new LinkedHashMap<String, Object>();

		// get status type history
		UserStatusDao2 dao = new UserStatusDao2(context, getDatabase());
		UserStatus status = dao.findCurrentStatus(con, secSignId.getUserIdId());

		// get id profile
		IdProfile profile = new IdProfileUpdater(context, getDatabase()).loadProfile(secSignId, con);

		// set usage data
		usage.put("secsignid", secSignId.getName());
		usage.put("email", profile.getEmailAddress());

		// get all external person data
		Person person = this.findPerson(secSignId.getUserIdId(), context, con);
		ExtPersonDataDao extDao = new ExtPersonDataDao(context, getDatabase());

		// get ext person id
		List<ExtPersonData> data = extDao.findByPersonAndType(person.getId(), 14, con);

		// An empty list stores null under the key, so the key is always present. More than one
		// entry aborts the whole statistics call.
		if (!data.isEmpty()) {
			if (data.size() > 1) {
				throw new ServiceException("Cannot return user details password statistics since the user has "
						+ data.size() + " external person IDs instead of 1.");
			}
			usage.put("extpersonid", data.get(0).getContent());
		}
		else {
			usage.put("extpersonid", null);
		}
		
		// get ext customer id
		data = extDao.findByPersonAndType(person.getId(), 15, con);
		
		if (!data.isEmpty()) {
			if (data.size() > 1) {
				throw new ServiceException("Cannot return user details password statistics since the user has " + data.size()
				+ " external customer IDs instead of 1.");
			}
			usage.put("extcustomerid", data.get(0).getContent());
		}
		else {
			usage.put("extcustomerid", null);
		}
	
		// get status type
		Long statusTypeId = status.getUserStatusTypeId();
		
		usage.put("useridid", status.getUserIdId());
		usage.put("statustypeid", statusTypeId);
		usage.put("statuschangedescr", status.getStatusDescription());
		usage.put("statuschangedate",status.getStatusChangeDate());
		usage.put("statuschangedby",status.getModifiedBy());
		String status_text = null;
		// A null status type leaves statustext null instead of failing on intValue().
		if (statusTypeId != null) {
			status_text = UserStatus.getUserStatusAsString(statusTypeId.intValue());
		}
		usage.put("statustext", status_text);
		usage.put("loginerrorcount", status.getPinErrorCount());
		
		// get pintanadmin
		PinTanAdminDao dao2 = new PinTanAdminDao(context, getDatabase());
		PinTanAdmin pinTanAdmin = dao2.findByType(con, 4, getOrgId());
		// A limit left unset in the PinTanAdmin record falls back to 10 consecutive or 30 overall
		// failures. Both values feed the per-device remainingattempts below.
		int maxConsecAuthFailures = pinTanAdmin.getPinLockLimit() != null ? pinTanAdmin.getPinLockLimit() : 10;
		int maxOverallAuthFailures = pinTanAdmin.getPinLockLimitOver() != null ? pinTanAdmin.getPinLockLimitOver() : 30;
		
		usage.put("maxoverallauthfailures", maxOverallAuthFailures);
		usage.put("maxconsecauthfailures", maxConsecAuthFailures);
		
		MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(context, getDatabase());
		List<MobileDevice> devices = null;
		HashMap<String, Object> lastUsedDevice = null;
		List<Map<String, Object>> allDevices = new ArrayList<Map<String, Object>>();
		
		// A failed device lookup is only logged. The result then holds an empty device list and a
		// null lastuseddevice rather than an error.
		try {
			devices = mobileDeviceDao.findByGuid(secSignId.getId(), con);
		}catch(ServiceException | SQLException e) {
			
			Logger.error(e, "Cannot get list of devices for SecSign ID");
		}
		
		// CollectionUtil.isNotEmpty covers both the null left by a failed lookup and an empty
		// list.
		if(CollectionUtil.isNotEmpty(devices)) {
			
			Date lastUpdatedList[] = new Date[1];
			lastUpdatedList[0] = null;
			
			for(MobileDevice device: devices) {
				
				Map<String, Object> deviceMap = new HashMap<String, Object>();
				
				deviceMap.put("devicename", device.getName());
				deviceMap.put("osversion", device.getOsVersion());
				deviceMap.put("devicetype", MobileDeviceType.nameOf(device.getDeviceType()));
				deviceMap.put("savedintee", device.getSavedInTee());
				deviceMap.put("authtokenupdatedate", device.getAuthTokenUpdateDate());
				// Remaining attempts are whichever of the two limits is closer. With the default
				// limits 10 and 30, a device with 3 consecutive and 25 overall failures gets
				// min(7, 5) = 5. The value goes below zero once a count passes its limit.
				deviceMap.put("remainingattempts", Math.min(maxConsecAuthFailures - device.getConsecAuthFails(), maxOverallAuthFailures - device.getOverallAuthFails()));
				deviceMap.put("consecauthfails", device.getConsecAuthFails());
				deviceMap.put("overallauthfails", device.getOverallAuthFails());
				
				// While no date has been recorded, each device replaces the candidate, so a device
				// with a null date can become the last-used one. If every date is null, the last
				// device in the list wins. Once a date is recorded, devices with a null date are
				// skipped.
				if(lastUpdatedList[0] == null) {
					
					lastUpdatedList[0] = device.getAuthTokenUpdateDate();
					// This cast only works because deviceMap is created as a HashMap above. The
					// stored map is the same object that goes into allDevices, not a copy.
					lastUsedDevice = (HashMap<String, Object>)deviceMap;
				}
				else {
					
					if(device.getAuthTokenUpdateDate() != null) {
						
						if(lastUpdatedList[0].before(device.getAuthTokenUpdateDate())) {
							
							lastUpdatedList[0] = device.getAuthTokenUpdateDate();
							lastUsedDevice = (HashMap<String, Object>)deviceMap;
						}
					}
				}
				
				allDevices.add(deviceMap);
			}
			
		}
		
		usage.put("devices", allDevices);
		usage.put("lastuseddevice", lastUsedDevice);
		
		return usage;
	}

	/**
	 * Get BBS export data.
	 * 
	 * The map contains the following elements:<br>
	 * bbsdate1: the BBS export date 1<br>
	 * bbsdate2: the BBS export date 2
	 * @param secSignId the SecSign ID
	 * @return the mapping data
	 * @throws WorkflowException
	 */
	private final Map<String, Object> getBbsExportData(SecSignID secSignId, RequestContext context, Connection con) throws WorkflowException, SQLException {
		Logger.debug("Get BBS export data of secsign id '" + secSignId + "'");
		
		//get id profile
		IdProfile profile = new IdProfileUpdater(context, getDatabase()).loadProfile(secSignId, con);
		
		Map<String, Object> data = new HashMap<String,Object>();
		
		data.put("bbsdate1", profile.getBbsExportDate1());
		data.put("bbsdate2", profile.getBbsExportDate2());
		
		return data;
	}
	/**
	 * Get ext person data.
	 * 
	 * Returns the map of external person data together with the list of
	 * external GUIDs as a string.
	 * @param secSignId the SecSign ID
	 * @return the mapping data and the GUID list
	 * @throws WorkflowException
	 */
	private final Pair<Map<String, Object>, String> getExtPersonData(SecSignID secSignId, RequestContext context, Connection con) throws WorkflowException
	{
		Logger.debug("Get ext person data of SecSign ID '" + secSignId + "'");
		
		// Check permissions for showing extended properties
		boolean showExtendedProperties =
				hasAnyPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData")
				|| hasAnyPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails");
		
		// Check whether the current user is doing an ident of the user that's being watched.
		UserStatusDao2 dao = new UserStatusDao2(context, getDatabase());
		boolean isIdentWorkerDoingItsJob = false;
		
		try {
			UserStatus status = dao.findCurrentStatus(con, secSignId.getUserIdId());
			// Long.valueOf(7L).equals(...) yields false rather than failing when the status type
			// ID is null. Unlike the sections below, a failure to read the status aborts the call.
			isIdentWorkerDoingItsJob = this.hasAnyRole(UserRole2.IDENT_SERVICE_WORKER)
					&& Long.valueOf(7L).equals(status.getUserStatusTypeId());
			
		} catch (SQLException e) {
			throw new WorkflowException("Failed to check whether the current user is doing an ident of the user that's being looked at.", e);
		}
		
		// Check whether the current user looks at its own username
		boolean isOwnUser = showExtendedProperties || secSignId.getName().equalsIgnoreCase(session.getUserName());
		
		// Get all external person properties which are only shown if you have the
		// permission welroren.secsignid.rest.v1.SecSignId.getUserDetails.
		
		ExtPersonDataDao personDao = new ExtPersonDataDao(context, getDatabase());
		ExtPersonDataShadowDao shadowDao = new ExtPersonDataShadowDao(context, getDatabase());
		
		try {
			Map<String, Object> data = new HashMap<String,Object>();
			
			Long personId = this.findPerson(secSignId.getUserIdId(), context, con).getId();
			
			ArrayList<String> guids = new ArrayList<String>();
			
			// external guid --------------------------
			if(showExtendedProperties 
					|| hasAnyPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID"))
			{	
				List<ExtPersonData> extGuiDList = personDao.findByPersonAndType(
						personId, 11, con);
				if (!extGuiDList.isEmpty()) {
					// build list of guids
					for (ExtPersonData d : extGuiDList) {
						String guid = d.getContent();
						// Null contents are skipped. Each GUID is escaped and wrapped in double
						// quotes before it is joined into the returned string.
						if(null != guid)
							guids.add("\"" + guid.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
					}
					// get shadow
					if(hasAnyPermission("welroren.secsignid.rest.v1.SecSignId.updateExtGUID")) {

						// With update permission, more than one entry of this type aborts the
						// call. Without that permission, several entries are only listed in guids.
						if (extGuiDList.size() > 1) {
							throw new ServiceException("Cannot return user details since the user has " + extGuiDList.size()
							+ " external GUIDs. If the four-eyes-principle is active then only a single external GUID is supported.");
						}

						try {

							if (shadowDao.findShadow(extGuiDList.get(0).getId(), getOrgId(), con)
									!= null) {
								data.put("extguidshadow", true);
							}
						} catch (ServiceException e) {
							// Only error code 2 is tolerated here; the shadow flag is then left
							// out. Any other ServiceException aborts the whole lookup.
							if (e.getErrorCode() != 2) {
								throw e;
							}
						}
					}
				}
			}
			
			// external person id --------------------------
			if (showExtendedProperties
					|| hasAnyPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID"))
			{
				List<ExtPersonData> data1 = personDao.findByPersonAndType(personId, 14, con);

				if (!data1.isEmpty()) {
					if (data1.size() > 1) {
						throw new ServiceException("Cannot return user details since the user has " + data1.size()
								+ " external person IDs instead of 1.");
					}
					data.put("extpersonid", data1.get(0).getContent());

					// get shadow
					if(hasAnyPermission("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId")) {
						
						try {

							if (shadowDao.findShadow(data1.get(0).getId(), getOrgId(), con) != null) {
								data.put("extpersonidshadow", true);
							}
						} catch (ServiceException e) {
							if (e.getErrorCode() != 2) {
								throw e;
							}
						}
					}
				}
			}
			
			// Customer ID --------------------------
			if(showExtendedProperties 
					|| hasAnyPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID"))
			{
				List<ExtPersonData> data1 = personDao.findByPersonAndType(personId, 15, con);
	
				if (!data1.isEmpty()) {
					if (data1.size() > 1) {
						throw new ServiceException("Cannot return user details since the user has " + data1.size()
								+ " external customer IDs instead of 1.");
					}
					data.put("extcustomerid", data1.get(0).getContent());
	
					// get shadow
					if(hasAnyPermission("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId")) {
						
						try {
	
							if (shadowDao.findShadow(data1.get(0).getId(), getOrgId(), con)
									!= null) {
								data.put("extcustomeridshadow", true);
							}
						} catch (ServiceException e) {
							if (e.getErrorCode() != 2) {
								throw e;
							}
						}
					}
				}
			}
			
			// External user name --------------------------
			if(isOwnUser 
					|| hasAnyPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername"))
			{
				List<ExtPersonData> data1 = personDao.findByPersonAndType(personId, 12, con);
				if (!data1.isEmpty()) {
					if (data1.size() > 1) {
						throw new ServiceException("Cannot return user details since the user has " + data1.size()
								+ " external user names instead of 1.");
					}
					data.put("extusername", data1.get(0).getContent());
	
					// get shadow
					if(hasAnyPermission("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName")) {
						
						try {

							if (shadowDao.findShadow(data1.get(0).getId(), getOrgId(), con) != null) {
								data.put("extusernameshadow", true);
							}
						} catch (ServiceException e) {
							if (e.getErrorCode() != 2) {
								throw e;
							}
						}
					}
				}
			}
			
			// External shibboleth EPPN --------------------------
			if(showExtendedProperties 
					|| hasAnyPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN"))
			{
				List<ExtPersonData> data1 = personDao.findByPersonAndType(personId, 16, con);
				if (!data1.isEmpty()) {
					if (data1.size() > 1) {
						throw new ServiceException("Cannot return user details since the user has " + data1.size()
								+ " external Shibboleth IDs instead of 1.");
					}
					data.put("exteppnshibboleth", data1.get(0).getContent());
	
					// get shadow
					if(hasAnyPermission("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth")) {
						
						try {
	
							if (shadowDao.findShadow(data1.get(0).getId(), getOrgId(), con) != null) {
								data.put("exteppnshibbolethshadow", true);
							}
						} catch (ServiceException e) {
							if (e.getErrorCode() != 2) {
								throw e;
							}
						}
					}
				}
			}
			
			// External employee number --------------------------
			if(showExtendedProperties 
					|| hasAnyPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber"))
			{
				List<ExtPersonData> data1 = personDao.findByPersonAndType(personId, 17, con);
	
				if (!data1.isEmpty()) {
					if (data1.size() > 1) {
						throw new ServiceException("Cannot return user details since the user has " + data1.size()
								+ " external employee numbers instead of 1.");
					}
					data.put("extemployeeno", data1.get(0).getContent());
	
					// get shadow
					if(hasAnyPermission("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber")) {
						
						try {

							if (shadowDao.findShadow(data1.get(0).getId(), getOrgId(), con) != null) {
								data.put("extemployeenoshadow", true);
							}
						} catch (ServiceException e) {
							if (e.getErrorCode() != 2) {
								throw e;
							}
						}
					}
				}
			}
			
			// Get custom ext person data only if properties can be shown.
			if (showExtendedProperties || isIdentWorkerDoingItsJob) {
				List<ExtPersonData> epdList = personDao.findByPersonId(personId, con);
				Map<String, Object> extPerMap = new HashMap<String, Object>();

				// A null list still produces an empty extpersondata map.
				if(null != epdList)
				{
					String[] fields = Arrays.stream(new ExtPersonData().defAttributes())
							.filter(a -> !a.equalsIgnoreCase("ContentName") && !a.equalsIgnoreCase("PersonDataTypeName")).toArray(String[]::new);
					for (ExtPersonData epd : epdList) {
						if (!StringUtils.isEmpty(epd.getContent())) {
							// Entries with empty content are skipped. Entries sharing a type name
							// overwrite each other, and the last one in the list wins.
							extPerMap.put(epd.getPersonDataTypeName(), AbstractDao.toAttributeMap(epd, fields, false, true, false));
						}
					}
				}

				data.put("extpersondata", extPerMap);
			}
			
			// guids.toString() uses the ArrayList format. For two GUIDs abc and def it yields
			// ["abc", "def"]; with none it yields [].
			return new Pair<Map<String,Object>, String>(data, guids.toString());
		} catch (Exception e1) {
			// Every exception raised in the try block leaves as a WorkflowException with code 404.
			// This includes the ServiceExceptions for duplicate entries and shadow lookup errors,
			// so callers cannot tell them from a missing entry.
			throw new WorkflowException("Did not find ExtPersonData entry in database", 404, e1);
		}
	}
	
	/**
	 * Get a map of user status data for a SecSign ID name.
	 * @param userName the SecSign ID name
	 * @return the map of user status data
	 * @throws SQLException 
	 * @throws ServiceException 
	 * @throws WorkflowException 
	 */
	protected Map<String,Object> getUserStatusByName(String userName, RequestContext requestContext, Connection connection) 
			throws SQLException, ServiceException, WorkflowException {
		
		SecSignID user = this.findSecSignId(userName, true, requestContext, connection);
		return this.getUserStatusDetails(user, requestContext, connection);
	}

	/**
	 * Get a map of user status data for a SecSign ID.
	 * 
	 * @param secSignId
	 *            the SecSign ID
	 * @return the map of user details
	 * @throws SQLException 
	 * @throws ServiceException 
	 */
	private final Map<String, Object> getUserStatusDetails(SecSignID secSignId, RequestContext context, Connection con) throws SQLException, ServiceException {

		Logger.debug("Get user status of secsign id '" + secSignId + "'");
		return this.renderUserStatus(secSignId.getUserIdId(), true, context, con);
	}
	
	private final Map<String, Object> getContactAndPersonTable(SecSignID secSignId, RequestContext context, Connection con) throws SQLException, ServiceException, WorkflowException {

		Logger.debug("Get contact and person table of secsign id '" + secSignId + "'");

		// contact and person table
		Person person = this.findPerson(secSignId.getUserIdId(), context, con);
		Map<String, Object> general = this.getContactAndPerson(person, secSignId.getUserIdId(), con);
		
		// person data
		boolean userPersonDataUpta =
				hasAnyPermission(SecSignIdMethodCatalog.userPersonDataUpdates);

		// Person data is added to the same map only with the person-data update permission.
		if (userPersonDataUpta) {
			this.addPersonData(general, context, con);
		}
		
		return general;
	}
	
	private final Map<String, Object> getIdProfileDetails(SecSignID secSignId, RequestContext context, Connection con) throws SQLException, ServiceException, WorkflowException {

		//get id profile
		IdProfile idProfile = new IdProfileUpdater(context, getDatabase()).loadProfile(secSignId, con);
		
		// The profile is prepared before mapping, so the map reflects the prepared state.
		ServiceLocator.getInstance().getIdProfileConfigService().applyVisibilityDefaults(secSignId.getOrgId(), idProfile);
		
		Map<String, Object> data = AbstractDao.toMap(idProfile);
		// the page's profile section reads whether the address is confirmed under this key
		data.put("emailverified", idProfile.getEmailAddressVerifd());
		
		Long verifierId = idProfile.getIdentityVerifiedBy();
		// A recorded verifier takes precedence. Otherwise the ident data decides, and it counts as
		// current only if exactly one entry exists and it matches the profile.
		if (null != verifierId) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("%identverifieruserid%", verifierId.toString());
			String msg = StringUtils.replaceTokens(new StringBuilder(this.localize("10000372")), params).toString();
			data.put("validident", msg);
		}
		else {
			
			Map<Long, IdentifiedUser> identData = ServiceLocator.getInstance()
					.getIdentifiedUserService().getByUserIdIds(Collections.singleton(idProfile.getUserIdId()));

			if (identData.isEmpty()) {
				data.put("validident", this.localize("96001092"));
			}
			else {
				boolean isIdentCurrent = 
						identData.size() == 1
						&& IdentifiedUserService.isIdentDataMatchingIdProfile(
								identData.get(idProfile.getUserIdId()), idProfile);

				data.put("validident",
						this.localize(isIdentCurrent ? "96001089" : "96001093"));
			}
		}
		
		// get id profile shadow for user
		boolean idProfileShadow = hasAnyPermission(SecSignIdMethodCatalog.userProfileAndPhoneUpdates);
		// The shadow is looked up only for callers allowed to update the profile and phone. As
		// with the other shadow lookups, error code 2 means no shadow is added.
		if (idProfileShadow) {

			try {
				IdProfileShadowWriter dao1 = new IdProfileShadowWriter(context, getDatabase())  ;
				IdProfileShadow shadow = dao1.findShadow(secSignId.getUserIdId(), getOrgId(), con);
				if (shadow != null) {
					
					Map<String, Object> shadowMap = AbstractDao.toMap(shadow);
					shadowMap.put("shadowactiontype", shadow.getShadowActionType());
					data.put("shadow", shadowMap);
				}
			} catch (ServiceException e) {
				if (e.getErrorCode() != 2) {
					throw e;
				}
			}
		}
		
		return data;
	}

	private final Map<String, Object> getDeletionGracePeriod(SecSignID secSignId, RequestContext context, Connection con) throws SQLException, ServiceException {
		
		Map<String, Object> data = new HashMap<String,Object>();

		data.put("dltgraceperiodbegin", secSignId.getDeletionGracePeriodBegin());
		data.put("dltgraceperiodduration", secSignId.getDeletionGracePeriodDuration());
		
		// The end date needs both values. A begin plus a duration of 14 gives the day 14 days
		// later. If either value is missing, the end is an empty string, not null.
		if (secSignId.getDeletionGracePeriodBegin() != null && secSignId.getDeletionGracePeriodDuration() != null) {
			data.put("dltgraceperiodend", DateUtils.addDays(secSignId.getDeletionGracePeriodBegin(),
					secSignId.getDeletionGracePeriodDuration().intValue()));
		}
		else {
			data.put("dltgraceperiodend", "");
		}
		
		// get secsign id shadow for user
		boolean idShadow = hasAnyPermission("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod");
		if (idShadow) {

			try {
				SecSignIdShadowService dao1 = new SecSignIdShadowService(context, getDatabase())  ;
				SecSignIDShadow ssiS = dao1.findShadow(secSignId.getId(), getOrgId(), con);
				if (ssiS != null) {
					
					// Only shadows for setting or removing the grace period are included; other
					// pending actions on the SecSign ID are ignored.
					if (ActionType.SET_DELETION_GRACE_PERIOD.equals(ssiS.getActionType()) || 
							ActionType.REMOVE_DELETION_GRACE_PERIOD.equals(ssiS.getActionType())) {
						Map<String, Object> shadowMap = this.buildShadowDetails(ssiS);
						shadowMap.put("shadowactiontype", ssiS.getActionType());
						data.put("shadow", shadowMap);
					}
				}
			} catch (ServiceException e) {
				if (e.getErrorCode() != 2) {
					throw e;
				}
			}
		}
		
		return data;
	}
	
	/**
	 * Get payment user info for the given SecSign ID.
	 * 
	 * @param secSignId
	 *            - the SecSign ID.
	 * @param context
	 *            - the request context.
	 * @param con
	 *            - the JDBC connection.
	 * @return the payment user info data.
	 * @throws WorkflowException
	 */
	@NotNull
	private final Map<String, Object> getPaymentUserInfo(@NotNull SecSignID secSignId,
			RequestContext context, Connection con) throws WorkflowException {
		
		PaymentUserInfoService paymentUserInfoService =
				ServiceLocator.getInstance().getPaymentUserInfoService();
		
		UserTypeService userTypeService = 
				ServiceLocator.getInstance().getUserTypeService();
		
		boolean isTenant = OrgManager.isTenant(secSignId.getOrgId(), con);
		
		try {
		
			PaymentUserInfo paymentUserInfo =
				paymentUserInfoService.findByUserIdAndOrg(secSignId.getUserIdId(), secSignId.getOrgId());

			// A missing record yields the map of an empty PaymentUserInfo, so callers still get a
			// map rather than null.
			if (paymentUserInfo == null) {
				// Return an empty data container if no data is there.
				paymentUserInfo = new PaymentUserInfo();
			}
			
			Map<String, Object> information = AbstractDao.toMap(paymentUserInfo);
			
			// true is passed only when the language is exactly "de".
			Map usertypeidtotitlemap =
					userTypeService.getTitles(
							secSignId.getOrgId(), "de".equals(this.getLanguage()), 
							isTenant);
			
			information.put("usertypeidtotitlemap", usertypeidtotitlemap);
			
			return information;

		} catch (SecSignException e) {
			throw new WorkflowException("Can't get paymentuserinfo", 500, e);
		}
		
		
	}
	
	private final Map<String, Object> getUserContingentDetails(SecSignID secSignId, RequestContext context, Connection con) throws SQLException, ServiceException, WorkflowException {
		
		UserContingentBl userContingentBl = DaoFactory.getDao(UserContingentBl.class);
		UsrCntngntAssignBl usrCntngntAssignBl = DaoFactory.getDao(UsrCntngntAssignBl.class);
		
		// This is true only when someone is logged in and is not the SecSign ID being shown. It
		// then redirects the paths below to the assignment page of the named user.
		boolean fromUserGUI = ((session.getSecSignId() != null) && (!session.getSecSignId().getId().equals(secSignId.getId())));
		
		HashMap<String, Object> hmAll = new HashMap<String, Object>();
		
		// The tenant branch returns early and is keyed on the current org, not on the SecSign ID's
		// org. Its contingent is reported under "othercontingent" with the manager shown as Admin.
		if (OrgManager.isTenant(getOrgId(), con)) {
			
			UserContingent userContingent = userContingentBl.findByTenantId(getOrgId(), con);
			
			if(null != userContingent) {
				
				//render the table
				Map<String, Object> owncontingent = new HashMap<String, Object>();
				owncontingent.put("usercontingentmanager", "Admin");

				String label_packageType = localize("71000566");
				owncontingent.put("packages", DaoFactory.getDao(UserContingentPackageDao.class).findPackageDisplayRows(
					userContingent.getId(), label_packageType, false, con));
				owncontingent.put("path", "/rest/v2/UserContingent");
				hmAll.put("othercontingent", owncontingent);
			}
			else {
				HashMap<String, Object> nocontingent = new HashMap<String, Object>();
				nocontingent.put("path", "/rest/v2/UserContingent");
				nocontingent.put("usercontingentmanager", session.getSecSignId().getName());
				nocontingent.put("visibility", "hidden");
				hmAll.put("nocontingentassigned", nocontingent);
			}
			
			return hmAll;
		}
		
		// Own and other contingents are checked independently, so the result can hold both an
		// owncontingent entry and an othercontingent or invitationpending entry.
		UserContingent userContingent = userContingentBl.getManagedContingent(secSignId, con);
		if(null != userContingent) {
			
			//render the table
			Map<String, Object> owncontingent = new HashMap<String, Object>();
			owncontingent.put("usercontingentmanager", secSignId.getName());
			String label_packageType = localize("71000566");
			owncontingent.put("packages", DaoFactory.getDao(UserContingentPackageDao.class).findPackageDisplayRows(
				userContingent.getId(), label_packageType, false, con));
			owncontingent.put("path", "/rest/v2/UserContingent/Manage");
			if (fromUserGUI)
			{
				owncontingent.put("path", "/rest/v2/UserContingentAssignment/?username=" + secSignId.getName());
			}
			hmAll.put("owncontingent", owncontingent);
		}
		
		UsrCntngntAssign usrCntngntAssign = usrCntngntAssignBl.findByUserIdId(secSignId.getUserIdId(), con);
		if(null != usrCntngntAssign) {
			
			UserContingent c = userContingentBl.findById(
					usrCntngntAssign.getUserContingentId(), con);
			
			// An unconfirmed assignment is reported as a pending invitation from the contingent
			// admin, whatever fromUserGUI is.
			if(usrCntngntAssign.getConfirmed()) {
				
				String cAdmin = new SecSignIdLookup(context, getDatabase()).findByUserIdId(c.getAdmin(), con).getName();
				// The other contingent is left out when its admin is this user, compared
				// case-insensitively.
				if(!cAdmin.equalsIgnoreCase(secSignId.getName())) {
					
					//render the table
					Map<String, Object> othercontingent = new HashMap<String, Object>();
					othercontingent.put("usercontingentmanager", cAdmin);
					String label_packageType = localize("71000566");
					othercontingent.put("packages", DaoFactory.getDao(UserContingentPackageDao.class).findPackageDisplayRows(
						c.getId(), label_packageType, false, con));
					othercontingent.put("path", "/rest/v2/UserContingent");
					if (fromUserGUI)
					{
						othercontingent.put("path", "/rest/v2/UserContingentAssignment/?username=" + cAdmin);
					}
					hmAll.put("othercontingent", othercontingent);
				}
			}
			else {
				
				String cAdmin = new SecSignIdLookup(context, getDatabase()).findByUserIdId(c.getAdmin(), con).getName();
				
				Map<String, Object> invitationpending = new HashMap<String, Object>();
				invitationpending.put("path", "/rest/v2/UserContingent");
				if (fromUserGUI)
				{
					invitationpending.put("path", "/rest/v2/UserContingentAssignment/?username=" + cAdmin);
				}
				invitationpending.put("usercontingentmanager", cAdmin);
				hmAll.put("invitationpending", invitationpending);
			}
		}
		else {
			
			HashMap<String, Object> nocontingent = new HashMap<String, Object>();
			nocontingent.put("path", "/rest/v2/UserContingent");
			if (fromUserGUI)
			{
				nocontingent.put("path", "/rest/v2/UserContingentAssignment/?username=" + secSignId.getName());
			}
			nocontingent.put("usercontingentmanager", secSignId.getName());
			// The no-contingent entry is hidden when another user is looking, and visible when the
			// user views their own ID.
			nocontingent.put("visibility", fromUserGUI ? "hidden" : "visible");
			hmAll.put("nocontingentassigned", nocontingent);
		}
		
		return hmAll;
	}
	
	private final Map<String, Object> getMobileDevices(SecSignID secSignId, RequestContext context, Connection con) throws SQLException, WorkflowException {

		Logger.debug("Get mobile devices of secsign id '" + secSignId + "'");
		
		Map<String, Object> devices = new HashMap<String, Object>();
		
		try { 
		
			MobileDevice[] allDevices  = new MobileDeviceDao(context, getDatabase()).findByGuid(secSignId.getId(), con).toArray(new MobileDevice[0]);

			if (allDevices != null) {
				
				// guids exists only when withShadow is true, and every use below is guarded by
				// that flag.
				List<String> guids = null;
				boolean withShadow = hasAnyPermission(SecSignIdMethodCatalog.mobileDeviceOperations);
				if (withShadow) {
					guids = new ArrayList<String>();	
				}
				
				for(MobileDevice device : allDevices){
					
					Map<String, Object> deviceDetail = this.getDeviceDetails(device);
					
					if (withShadow) {
						guids.add(device.getId().toString());
					}
					
					// Devices are keyed by their ID as a string, so a repeated ID keeps only the
					// last device's details.
					devices.put(device.getId().toString(), deviceDetail);
				}
				
				if (withShadow && !guids.isEmpty()) {

					MobDeviceShadowDao sDao = new MobDeviceShadowDao(context, getDatabase());
					List<MobDeviceShadow> shadows = sDao.findShadows(guids, getOrgId(), con);
					if (!shadows.isEmpty()) {
						Map<String, MobDeviceShadow> shMap = new HashMap<String, MobDeviceShadow>();
						for (MobDeviceShadow s : shadows) {
							shMap.put(s.getId().toString(), s);
						}
						
						// The values are cast to detail maps so that each one can be matched by
						// its "id" entry and given its shadow object.
						for (Map<String, Object> m : (Collection<Map<String, Object>>) (Collection<?>) devices.values()) {
							if (shMap.get(m.get("id")) != null) {
								m.put("shadow", shMap.get(m.get("id")));
							}
						}
					}
				}
			} // endif device list not null
			
		} catch (SQLException e) {
			Logger.error(e);		
		} catch (ServiceException e) {
			Logger.error(e);
		}

		return devices;
	}
	
	/**
	 * Get the account details for a given account number.
	 * 
	 * @param accountNr
	 *            the account number
	 * @param context
	 *            the current request context
	 * @param con
	 *            the current JDBC connection
	 * @return the account usage details
	 * @throws ServiceException
	 * @throws SQLException
	 * @throws WorkflowException
	 */
	private final Map<String, Object> getAccountDetails(Long accountNr, RequestContext context, Connection con) throws ServiceException,
			SQLException, WorkflowException {

		Map<String, Object> accountDetails;

		// Get the account details from the UserDetailsService
		accountDetails = ServiceLocator.getInstance().getUserDetailsService().getAccountDetails(accountNr, con);

		return accountDetails;
	}

	/**
	 * Get a map of all user groups that have the secSignId as a member.
	 * 
	 * The map contains the group details keyed by the group's name.
	 * 
	 * @param secSignId
	 *            the SecSign ID
	 * @param context
	 *            the current request context
	 * @param con
	 *            the current JDBC connection
	 * @return the map with user group data
	 * @throws SQLException
	 * @throws WorkflowException
	 * @throws ServiceException
	 */
	@NotNull
	private final Map<String, Object> getUserGroups(@NotNull SecSignID secSignId, 
			RequestContext context, Connection con) throws SQLException, ServiceException, WorkflowException {
		
		Logger.debug("Get user groups of secsign id '" + secSignId + "'");
		
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		UserGroupDao userGroupDao = DaoFactory.getDao(UserGroupDao.class);

		List<UserGroup> groups = userGroupDao.findGroups(secSignId.getUserIdId(), false, true, con);
		// Groups are reloaded in full for the current org before their details are rendered.
		List<UserGroup> fullGroups = groups.stream().filter(g -> Objects.equals(g.getOrgId(), getOrgId())).collect(java.util.stream.Collectors.toList());
		
		for (UserGroup group : fullGroups) {
			Map<String, Object> groupDetails = AbstractDao.toMap(group);

			// Groups are keyed by name, so two groups with the same name leave only the last one
			// loaded.
			resultMap.put(group.getName(), groupDetails);
		}

		return resultMap;
	}

    //</editor-fold>

    //<editor-fold desc="SecSignIdUserService.4">
/**
 * Service class to implement operation on a SecSign ID users.
 */

	/**
	 * Builds a qr code to create a new SecSign ID via the app.
	 * Requires permission "welroren.secsignid.rest.v1.SecSignId.getUserDetailsCreateQrCode" to execute
	 * as soon as SecSign IDs or RA admins exist; then the given `emailaddress` must not belong to an existing SecSign ID.
	 * @param emailaddress the SecSign ID name / email address
	 * @return map with the qr code and details about the new SecSign ID
	 * @throws WorkflowException if user is not allowed to create the app creation qr code or user with specified email address already exists.
	 */
	protected Map<String, Object> createAppCreationQrCode(String emailaddress, Long orgId, RequestContext ctx, Connection dbCon) throws WorkflowException, SQLException {
		// checks are skipped while neither SecSign IDs nor RA admins exist
			boolean createSuperRA = (countAllSecSignIds(dbCon) < 1 && countAdminUsers(dbCon) < 1);
			// Permission and existence checks run only when at least one SecSign ID or RA admin
			// exists. On an empty system, any caller can get the first creation QR code.
			if (!createSuperRA) {
				if(!hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCreateQrCode")) {
					throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get app creation qr code.", 403);
				} else {
					// Existence is checked only after the permission check has passed.
					SecSignID existing = findSecSignId(emailaddress, false, ctx, dbCon);
					if(existing != null) {
						throw new WorkflowException("User '" + emailaddress + "' already exist. Cannot get app creation qr code for an existing SecSignID.", 409);
					}
				}
			}		
		String provideEmailVerification = getParameter(new String[]{"email"});
		return buildAppCreationQrCode(emailaddress, provideEmailVerification, orgId, ctx, dbCon);
	}

	private final Map<String,Object> getTotpAllowed(String secsignid,RequestContext ctx,Connection dbCon) throws WorkflowException, SQLException {
		SecSignID secSignId=findSecSignId(secsignid, true,ctx,dbCon);
		String totpSecret=secSignId.getTotpSecret();
		boolean totpAllowed=StringUtils.isTrue(totpSecret);
		logger.debug("TOTP is " + (totpAllowed?"":"NOT ") + "allowed for SecSign ID '" + secsignid + "'.");
		Map<String, Object>result = new HashMap<>();
		result.put("secsignid",secsignid);
		result.put("totpallowed",totpAllowed);
		return result;

	}

	/**
	 * Gets the history of the SecSign ID together with login statistics.
	 * The optional parameter `timespan` gives the number of days back from now; the default is 14 days.
	 * @param secsignidInstance the SecSign ID to get the history from
	 * @param ctx request context as request parameter
	 * @param dbCon database connection as request parameter
	 * @return Map containing the history statistics of the requested SecSign ID
	 * @throws SQLException 
	 * @throws ServiceException 
	 */
	private final Map<String, Object> getSecSignIdHistory(final SecSignID secsignidInstance, final RequestContext ctx, final Connection dbCon) throws SQLException, ServiceException {		
		logger.info("Get history of secsign id '" + secsignidInstance + "'");
		Date timeSpan=null;
		String days;
		int numberOfDays;
		// Without a timespan parameter, timeSpan stays null, so buildHistoryStatistics uses no
		// cutoff and reports the first use date as stattime.
		if (hasParameter("timespan")) {
			// The default is set before parsing so that any parse failure keeps 14 days back.
			numberOfDays = -14; // set default
			try {
				days=getParameter(new String[]{"timespan"});
				numberOfDays = Integer.parseInt(days);
				// A positive value is negated, so "30" and "-30" both mean 30 days back. 0 stays
				// 0.
				if (numberOfDays>0) {
					numberOfDays=-numberOfDays;
				}
			} catch (Exception ex) {
				logger.warn("Could not decode specified timespan '" + getParameter(new String[]{"timespan"}) +
						"'. Using -14 as default.");			}
			// numberOfDays is never positive at this point.
			timeSpan=DateUtils.addDays(numberOfDays);
		}
		return buildHistoryStatistics(timeSpan,secsignidInstance, ctx,dbCon);
	}
	 /**helper function for getSecSignIdHistory
	  * 
	  * @param timeSpan
	  * @param secsignidInstance
	  * @param ctx
	  * @param dbCon
	  * @return
	  * @throws SQLException
	  * @throws ServiceException
	  */
		private final Map<String, Object> buildHistoryStatistics(Date timeSpan,final SecSignID secsignidInstance, final RequestContext ctx,
				final Connection dbCon) throws SQLException, ServiceException {
			final UsageLogBl useBl =	new UsageLogBl(ctx,getDatabase());
			// The timing is only used for the trace log below.
			long measureTimeStart = System.currentTimeMillis();
			final List<SecSignIDUse> history = useBl.findHistory(secsignidInstance.getId(),timeSpan,dbCon);
			long measureTimeEnd = System.currentTimeMillis();
			logger.trace("History for '" + secsignidInstance.getSecSignId() + "' took " + (measureTimeEnd - measureTimeStart) + "ms.");
			final Map<String, Object> serviceMap = new HashMap<>();
			int loginCount = 0;
			Date lastDate= null;
			Date firstDate = null;
			// An empty result with a time span triggers exactly one retry with a null time span.
			// That retry cannot recurse again because timeSpan is then null. An empty history with
			// no time span yields logincount 0 and null dates.
			if(!history.isEmpty()) {
				for(final SecSignIDUse entry : history) {
						// Each entry is keyed by its use id string. The same map later also
						// receives the "statistics" entry.
						serviceMap.put(entry.getUseId().toString(), AbstractDao.toMap(entry));
						final  Date useDate = entry.getUseDate();
						final SecSignIDUseType.UseType useType=entry.getUseType();
						// Only these two use types count as logins. lastDate tracks the latest
						// login only, while firstDate below considers every entry.
						if (useType == SecSignIDUseType.UseType.USE_TYPE_AUTHENTICATE_SESSION ||
								useType== SecSignIDUseType.UseType.USE_TYPE_PASSWORD_AUTHENTICATION) {
							loginCount++;

							if (lastDate==null || useDate.after(lastDate)) {
								lastDate=useDate;
							}
						}
						if(firstDate == null || useDate.before(firstDate)) {
							firstDate = useDate;
						}
					}

				} else if (timeSpan!=null) {
					// no results found-retry with no timespan
					return buildHistoryStatistics(null,secsignidInstance,ctx,dbCon);

				}
			// Without a time span, stattime reports the earliest entry of any use type. With a
			// time span, it reports the cutoff date itself.
			if (timeSpan==null)	{		
				timeSpan=firstDate;
			}
			final Map<String,Object>statistics=new HashMap<>();
			statistics.put("logincount", loginCount);
			statistics.put("lastlogindate",lastDate);
			statistics.put("stattime",timeSpan);
			serviceMap.put("statistics", statistics);
		return serviceMap;	
	}
	
	/***
	 * Updates the status of a SecSign id. The status to update to is passed in the required parameter `status` as valid status value number
	 * @param secSignId the secsign id the user status will be updated
	 * @param ctx request context
	 * @param db connection for database access
	 * @throws WorkflowException if current user is not allowed to update user status of secsign id. Some status values also require an extra permission.
	 * @throws SQLException in case of an sql error during update of user status
	 * @throws ServiceException in case of an error during update of user status
	 */
	protected void updateUserStatus(String secSignId, RequestContext ctx, Connection db) throws WorkflowException, SQLException, ServiceException {
		// A missing or non-numeric status raises NumberFormatException here, before any permission
		// check runs.
		int statusKey = Integer.parseInt(getParameter(new String[]{"status"}));
		String justification = StringUtils.trimToEmpty(getParameter(new String[]{"justification"}));
		// Holders of the general updateUserStatus permission may set any status. Without it,
		// status 1 needs unblockSecSignID, status 2 needs blockSecSignID, status 3 passes here,
		// and every other value is rejected with 403.
		if(!hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserStatus")) {
			if (statusKey==1) {
				if (!hasPermission("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID")) {
					throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update secsign id status.", 403);
				}
			} else if (statusKey==2) {
				if (!hasPermission("welroren.secsignid.rest.v1.SecSignId.blockSecSignID")) {
					throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update secsign id status.", 403);					
				}
			} else if (statusKey!=3) {
				throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update secsign id status.", 403);
			}
							
		}
		// change user status
		logger.info("Update user status for secsignid  '" + secSignId + "' to " + UserStatus.getUserStatusAsString(statusKey) + ".");
		// Status 3 additionally requires lockIrrevocably in every case, even for holders of the
		// general permission.
		if (statusKey==3) {
			requirePermission("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably");
		}
		final SecSignID secsignidInstance=findSecSignId(secSignId, true,ctx,db);
		UserStatusDao2 userStatusDao = new UserStatusDao2(ctx,getDatabase());
		// The old status is read before the change so changeUserStatus receives the previous
		// value.
		UserStatus oldStatus = userStatusDao.findCurrentStatus(db, secsignidInstance.getUserIdId());
		changeUserStatus(secsignidInstance.getUserIdId(),secsignidInstance, oldStatus, statusKey, justification, ctx, db);
	}

	
	/**
	 * Locks the secsignid found by the given guid.
	 * @param guid the guid of the secsignid which will be updated
	 * @param ctx APEX service context
	 * @param db APEX database connection
	 * @throws WorkflowException if no or more than one secsignid is found or the update fails
	 */
	private final void updateUserStatusByExtGuid(String guid,RequestContext ctx, Connection db) throws WorkflowException {
		requirePermission("welroren.secsignid.rest.v1.SecSignId.updateUserStatusOfSecSignIdForExtGUID");
		logger.info("Update user status for a secsignid with guid '" + guid + "'.");
		try {
			SecSignIdLookup extDao = DaoFactory.getDao(SecSignIdLookup.class);
			SecSignID[] secsignids = null;
			secsignids = extDao.findByGuid(guid,getOrgId(),db);
			// Exactly one match is required. None gives 404, and several give 409 so that an
			// ambiguous GUID never locks an arbitrary ID.
			if(secsignids == null || secsignids.length < 1) {
				throw new WorkflowException("Did not find a SecSign ID for given GUID", 404);
			} else if(secsignids.length > 1) {
				throw new WorkflowException("Found " + secsignids.length + " SecSign IDs via GUID with value " + guid + ".", 409);
			}
			logger.info("Found secsignid '" + secsignids[0].getSecSignId() + "' for guid '" + guid + "'.");
			final UserDetailsService udService=ServiceLocator.getInstance().getUserDetailsService();
			udService.lockUser(secsignids[0],getUserId(),null,null,"user locked via an external guid",db);
			
		} catch (WorkflowException e) {
			throw e;
		} catch (Exception e) {
			throw new WorkflowException("User status of secsign id cannot be updated: " + e.getMessage(), 500, e);
		}
	}


	/**
	 * Updates user status to ACTIVE for given SecSignID.
	 * If the request is done by an intern user the status is activated directly.
	 * Otherwise, if status updates need confirmation and at least two active SecSign ID users exist,
	 * the status of the SecSign ID will be set to TO_BE_ACTIVATED. A second user with
	 * the right to activate users has to update the status to ACTIVATED (see 4-eyes principle).
	 *
	 * @param secsignid the SecSign ID to update status from
	 * @param intern if request was done by an intern user
	 * @param ctx the request context as APEX parameter
	 * @param db database connection as APEX parameter
	 * @throws WorkflowException in case of an error during update of the user status
	 * @throws SQLException in case of an SQL error during update of user status
	 * @throws ServiceException in case of an error during user status update
	 */
	private final void updateUserActivation(SecSignID secsignid, boolean intern,RequestContext ctx, Connection db) throws WorkflowException,SQLException, ServiceException {
		// Intern requests always activate directly and remove any pending shadow status entries of
		// the user.
		if (intern) {
			UserStatusDao2 userStatusDao = new UserStatusDao2(ctx,getDatabase());
			UserStatus oldStatus = userStatusDao.findCurrentStatus(db, secsignid.getUserIdId());
			final Long userId=getSessionUserIdId();
			changeUserStatusConfirmed(secsignid.getUserIdId(),secsignid,oldStatus,
					1,"intern user",userId,userId, false, ctx,db);
			UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao(ctx,getDatabase());
			userStatusShadowDao.deleteShadowEntries(secsignid.getUserIdId(),getOrgId(),db);
		} else {
			// check if number of SecSign ID users in system is low enough to activate users immediately
			long numberOfUsersById = -1;
			if (requiresConfirmation("welroren.secsignid.rest.v1.SecSignId.updateUserStatus",ctx,db)) {
				final SecSignIdLookup secsignIdDao = new SecSignIdLookup(ctx,getDatabase());
				try {
					final AllSecSignIDUse filter = new AllSecSignIDUse();
					// Status type 1 is the ACTIVE status, so only active users of the current
					// organisation are counted.
					filter.setUserStatusTypeId(1L);
					filter.setOrgId(getOrgId());
					numberOfUsersById = secsignIdDao.findByExample(filter,db).size();
				} catch (Exception ex) {
					throw new WorkflowException("Cannot check number of SecSign ID user in system: " + ex.getMessage(),500, ex);
				}
			}
			// The four-eyes path applies only when confirmation is required and at least two
			// active users exist in the organisation. With zero or one active user, or when the
			// count was never taken (still -1), the ID is activated directly.
			if (requiresConfirmation("welroren.secsignid.rest.v1.SecSignId.updateUserStatus",ctx,db) && numberOfUsersById>=2) {
				// apply four eyes principle and set user status to TO_BE_ACTIVATED
				changeUserStatus(secsignid.getUserIdId(), secsignid, null, 6, "Changed status to 'to be activated' because of 4 eyes principle", ctx,db);						
			} else {
				// activate user directly
				UserStatusDao2 userStatusDao = new UserStatusDao2(ctx,getDatabase());
				UserStatus oldStatus = userStatusDao.findCurrentStatus(db, secsignid.getUserIdId());
				final Long userId=getSessionUserIdId();
				changeUserStatusConfirmed(secsignid.getUserIdId(),secsignid,oldStatus,
						1,"intern user",userId,userId, false, ctx,db);
				UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao(ctx,getDatabase());
				// Pending shadow status entries are removed after activation so no stale
				// confirmation remains for this user.
				userStatusShadowDao.deleteShadowEntries(secsignid.getUserIdId(),getOrgId(),db);
			}			
		}
	}
	/**
	 * Enables the restoration of the given SecSign ID.
	 * Allowed for the SecSign ID itself or with permission "welroren.secsignid.rest.v1.SecSignId.enableRestoration".
	 * @param secsignid
	 * @param ctx
	 * @param db
	 * @return a map with the SecSign ID details and the freshly generated restore code with key 'restorecode'.
	 * @throws ServiceException 
	 * @throws SQLException 
	 * @throws WorkflowException if an error occurs when updating the user restoration
	 * */
	private final Map<String,Object> enableRestoration(String secsignid, RequestContext ctx, Connection db) throws WorkflowException, SQLException, ServiceException  {
		// check permissions
		if (!secsignid.equalsIgnoreCase(session.getLoginName()) && !hasPermission("welroren.secsignid.rest.v1.SecSignId.enableRestoration")) {
			// The caller may act on the own SecSign ID, matched case-insensitively against the
			// login name, or else needs the enableRestoration permission.
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to enable restoration for a secsign id.", 403);
		}
		final SecSignID secsignidInstance = findSecSignId(secsignid, true,ctx,db);
		// enable restoration
		return restoreSecSignId(secsignidInstance,true,ctx,db);
	}

	/**
	 * Helper function for restore operations.
	 * Checks the device and sets the restoration from the request parameters.
	 * @param secSignId      the SecSign ID to restore.
	 * @param withDetails    whether the SecSign ID details are added to the result
	 * @param ctx      request context.
	 * @param db       database connection.
	 * @return a map with the new restore code.
	 * @throws WorkflowException 
	 * @throws SQLException 
	 * @throws ServiceException 
	 */
	private final Map<String,Object> restoreSecSignId(final SecSignID secSignId, final boolean withDetails, final RequestContext ctx, final Connection db) throws WorkflowException, SQLException, ServiceException  {
		// check device
		new DeviceService(ctx).checkDevice(secSignId, getParameter(new String[]{"accesstoken"}), session, db);
		// The device is checked before any restoration parameter is read.
		String email=getParameter(new String[]{"email"});
		String restoreCode=getParameter(new String[]{"restorecode"});
		// Boolean.parseBoolean yields true only for "true" in any case. A missing or other value
		// disables restoration.
		final boolean enable=Boolean.parseBoolean(getParameter(new String[] {"enable"}));
		// Email updates are always permitted on this path.
		return setRestoration(secSignId, email, restoreCode, enable,true, withDetails,ctx,db);
	}

	/**
	 * This is the work horse of enable and disable of restoration.
	 * Set or remove restoration for given SecSign ID.
	 *
	 * @param secsignidInstance
	 * @param email new email address, stored if it differs from the current one and updateEmail is set
	 * @param restoreCode the restore code
	 * @param enable flag whether restoration should be enabled or disabled
	 * @param updateEmail whether the email address may be updated
	 * @param withDetails whether the SecSign ID details are added to the result
	 * @param ctx the request context as APEX parameter
	 * @param db database connection as APEX parameter
	 * @return a map with the freshly generated restore code with key 'restorecode'.
	 */
	private final Map<String,Object> setRestoration(final SecSignID secsignidInstance, String email,String restoreCode, boolean enable, boolean updateEmail,boolean withDetails,RequestContext ctx,Connection db) throws WorkflowException, SQLException, ServiceException  {
		if (enable) {
			logger.info("Enable restoration for secsignid '" + secsignidInstance + "'.");
		} else {
			logger.info("Disable restoration for secsignid '" + secsignidInstance + "'.");
		}
		// update email?
		if (updateEmail && !StringUtils.isBlank(email)) {
			IdProfile profile = loadIdProfile(secsignidInstance.getSecSignId(),  true, ctx, db);
			if (!StringUtils.equals(profile.getEmailAddress(),email)) {
				IdProfile oldProfile = new IdProfile();
				oldProfile.setUserIdId(secsignidInstance.getUserIdId());
				IdProfile newProfile = new IdProfile();
				newProfile.setEmailAddress(email);
				// A changed address always starts as unverified.
				newProfile.setEmailAddressVerifd(Boolean.FALSE);
				try {
					DaoFactory.getDao(IdProfileUpdater.class).update(newProfile, oldProfile, db);
				} catch(ValidationException e) {
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secsignidInstance.getSecSignId() + "': " +e.getMessage(),e);
				}
			}
		}
		Map<String,Object> serviceMap = new HashMap<>();
		try {
			final UserDetailsService udService=ServiceLocator.getInstance().getUserDetailsService();
			Long orgId = secsignidInstance.getOrgId();
 			// The local instance is updated only after updateRestoration has returned the new
 			// code.
 			String newRestoreCode=udService.updateRestoration(secsignidInstance.getSecSignId(),orgId,enable,false,true,restoreCode,null,db);
 			// update local instance in case of successful update
 			secsignidInstance.setRestorecode(newRestoreCode);
 			secsignidInstance.setRestorationEnabled(Boolean.valueOf(enable));
			// Without details, the result holds only the "restorecode" entry.
			if (withDetails)
			{
 				serviceMap= buildUserDetails(secsignidInstance,ctx,db);

			}		
			serviceMap.put("restorecode", newRestoreCode);
			return serviceMap;
		} catch (MailException mex) {
			logger.warn(mex);
			// MailException code 17 maps to status 6500000 with the SecSign ID as message
			// argument. Every other code maps to 9000000.
			int statusCode=9000000;
			String[] messageArgs=null;
			if (mex.getErrorCode()==17) {
				statusCode=6500000;
				messageArgs = new String[] {secsignidInstance.getSecSignId()};
			}
			throw new WorkflowException(mex.getMessage(),statusCode, messageArgs,  mex);
		}
	}

	/**
	 * Updates the identity of the given SecSign ID `secsignid`.
	 * @param secSignId the SecSign ID to update identity
	 * @param ctx the request context as APEX parameter
	 * @param db database connection as APEX parameter
	 * @throws WorkflowException if an error occurs during SecSign ID identity update
	 * @throws SQLException in case of a query error during finding SecSign ID entry in database or error during updating identity
	 * @throws ServiceException in case of an error during finding SecSign ID in database
	 */
	protected void updateIdentityByName(String secSignId, RequestContext ctx, Connection db) throws WorkflowException, SQLException, ServiceException {
		// find the referenced SecSign ID and continue
		SecSignID secsignid = findSecSignId(secSignId, true, ctx, db);
		updateIdentityById(secsignid.getUserIdId(), ctx, db);
	}

	/**
	 * Updates the login method. The login method named loginmethodselection will be taken from the request.
	 * Requires permission "welroren.secsignid.rest.v1.SecSignId.updateLoginType".
	 * @param secSignId
	 * @param ctx
	 * @param db
	 * @throws WorkflowException
	 * @throws SQLException
	 * @throws ServiceException
	 */
	private final void updateLoginTypeChecked(String secSignId, RequestContext ctx, Connection db) throws WorkflowException, SQLException, ServiceException {
		if(!hasPermission("welroren.secsignid.rest.v1.SecSignId.updateLoginType")) {
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update login type.", 403);
		}
		updateLoginMethod(secSignId,ctx,db);
	}

	/**
	 * Helper function to update the login method.
	 * @param secSignId the secsign id which loginmethodselection will be updated
	 * @param ctx the requestcontext 
	 * @param db database connection as APEX parameter
	 * @throws SQLException
	 * @throws WorkflowException
	 * @throws ServiceException
	 */
	private final void updateLoginMethod(String secSignId, RequestContext ctx, Connection db) throws SQLException, WorkflowException, ServiceException {
		logger.info("Update user login method for SecSign ID '" + secSignId + "'.");

		// Each selected login method contributes all of its groups, so group names may repeat in
		// this list.
		List<Long> loginMethodIds = getLongListParam("loginmethodselection");
		List<String> defaultLoginMethodGroupNames = new LinkedList<String>();
		for(Long loginMethodId : loginMethodIds) {
			for(UserGroup loginMethodGroup :LoginMethodService.getGroupsForLoginType(getOrgId(), db,loginMethodId) ) {
				defaultLoginMethodGroupNames.add(loginMethodGroup.getName());
			}
		}

		final UserGroupDao userGroupDao = new UserGroupDao(ctx, getDatabase());
		final SecSignID secSignIdInstance = findSecSignId(secSignId, true, ctx, db);

		Set<String> groupNames=new HashSet<>();
		try {
			Set<UserGroup> userGroups = new HashSet<>(userGroupDao.findGroups(secSignIdInstance.getUserIdId(), false,false, db));
			for(UserGroup userGroup : userGroups) {
				// Groups with a null name or named "Anonymous" are dropped so they are not written
				// back with the user's groups.
				if(userGroup.getName() == null || userGroup.getName().equalsIgnoreCase("Anonymous")) {
					// user is member of an 'invalid' group (should not be possible but a check is implemented)
					logger.error("User was member of the group 'Anonymous' which is not allowed. Ignore this group to remove user as a member.");
					continue;
				}
				groupNames.add(userGroup.getName());
			}
		} catch(ServiceException e) {
			logger.warn("Cannot get usergroups of user with id '" + secSignIdInstance.getUserIdId() + "'");
			// Failing to read the current groups aborts before any membership is changed.
			throw new WorkflowException("User groups of user cannot be updated: " + e.getMessage(), 500, e);
		}

		final List<String> availableLoginMethodGroupNames=new LinkedList<>();
		final List<UserGroup> loginMethodGroups =LoginMethodService.getAllLoginMethodGroups(getOrgId(), db);
		if(!loginMethodGroups.isEmpty()) {
			for(UserGroup g: loginMethodGroups) {
				availableLoginMethodGroupNames.add(g.getName());
			}
		}
		// remove old default login method group as member of the user
		availableLoginMethodGroupNames.forEach(groupNames::remove);
		// collect new default login method group as member of the user
		groupNames.addAll(defaultLoginMethodGroupNames);
		// An empty result skips the update entirely, so a user left with no groups keeps the
		// current memberships unchanged.
		if (CollectionUtil.isNotEmpty(groupNames)) {
			setUserGroups(secSignIdInstance.getUserIdId(), groupNames, ctx, db);
		}
	}

	/**
	 * Updates the login type. The login type named logintype will be taken from the request.
	 * Requires permission "welroren.secsignid.rest.v1.SecSignId.updateLoginType".
	 * @param secSignId
	 * @param ctx see APEX
	 * @param db see APEX
	 * @throws WorkflowException
	 * @throws SQLException
	 * @throws ServiceException
	 */
	private final void updateLoginTypeFromRequest(String secSignId, RequestContext ctx, Connection db) throws WorkflowException, SQLException, ServiceException {
		requirePermission("welroren.secsignid.rest.v1.SecSignId.updateLoginType");
		setLoginType(secSignId,getOrgId(),ctx,db);

	}
	
	/**
	 * Sets the login type to the extensions table entry of a secsignid
	 * @param secSignId
	 * @param orgId
	 * @param ctx
	 * @param db
	 * @throws WorkflowException if no login type is given or it is no number
	 * @throws SQLException
	 * @throws ServiceException
	 */
	private final void setLoginType(String secSignId,Long orgId,RequestContext ctx,Connection db) throws WorkflowException, SQLException, ServiceException { 
		logger.info("Update user login type for SecSign ID '" + secSignId + "'.");
		String restParamValue = getParameter("logintype", "userlogintype");
		// A blank login type is rejected with 400 before parsing. A non-integer value is also
		// rejected with 400.
		if(StringUtils.isBlank(restParamValue)) {
			throw new WorkflowException("Cannot update login type as no login type was specified for SecSignID '" +
					secSignId + "'.", 400);
		}
		Integer loginType;
		try {
			loginType = Integer.valueOf(restParamValue);
		} catch(NumberFormatException e) {
			throw new WorkflowException("Cannot parse login type (" + restParamValue + ") of SecSignID '" +
					secSignId + "': " + e.getMessage(),
					400, e);
		}
		final SecSignID secSignIdInstance = findSecSignId(secSignId, orgId, true, false, ctx, db);
		try {
			DaoFactory.getDao(SecSignIdLookup.class).updateLoginType(secSignIdInstance, loginType, db);
		} catch (ServiceException ex) {
			throw new ServiceException("Cannot update login type of SecSignID '" + secSignId + "'",ex);
		}
	}

	/**
	 * Generic ext data field update.
	 * The value of `extdatatype` parameter (the only required parameter)
	 * defines which ext data field will be updated with the values of the `extdata` parameters.
	 * Requires permission "welroren.secsignid.rest.v1.SecSignId.updateExtData" to execute
	 * @param secSignId secsign id
	 * @param ctx the request context as APEX parameter
	 * @param db database connection as APEX parameter
	 * @throws WorkflowException if the ext data type is missing or cannot be found
	 */
	private final void updateExtData(String secSignId, RequestContext ctx, Connection db) throws WorkflowException, SQLException, ServiceException {
		requirePermission("welroren.secsignid.rest.v1.SecSignId.updateExtData");

		String extDataType = getParameter("extdatatype");
		// The "ExtPersonData." prefix is stripped so qualified and plain names both match, e.g.
		// "ExtPersonData.guid" becomes "guid". The blank check runs after stripping.
		extDataType = StringUtils.removePrefix(extDataType, "ExtPersonData.");

		if(StringUtils.isBlank(extDataType)) {
			throw new WorkflowException("Cannot update ext data for for secsignid '" + secSignId
					+ "'. No ext data type was given.", 400);
		}

		logger.info("Update user ext data '" + extDataType + "' for secsignid '" + secSignId + "'.");
		final PersonDataTypeDao personDataTypeDao = DaoFactory.getDao(PersonDataTypeDao.class);
		final PersonDataType personDataType = personDataTypeDao.findByName(extDataType, db);
		if(personDataType == null) {
			// An unknown type name is reported as a missing value, before any parameter values are
			// read.
			throw notFound("personDataType", extDataType);
		}

		final String[] newValues = getListParameter("extdata").toArray(new String[0]);
		int fieldType = personDataType.getId().intValue();
	// Service-claim types go through updateExtFieldValues, which accepts only the ids 11, 12 and
	// 14 to 17. Any other id throws there.
	if(PersonDataTypeDao.isServiceClaim(personDataType.getId())) {
				// handled by the generic ext field update
				updateExtFieldValues(secSignId, fieldType, newValues, ctx, db);
			} else {
				// person data type is no service claim
				if(newValues == null) {
					// delete is requested
					DaoFactory.getDao(SecSignIdLookup.class).deleteExtData(secSignId, getOrgId(), fieldType, db);
				} else {
					SecSignID secsignidInstance=findSecSignId(secSignId, true,ctx,db);
					// Every value is stored as person data before the ext data row is updated.
					for (String value:newValues){
						storeExtAttribute(secsignidInstance.getUserIdId(),personDataType.getId().intValue(),new String[] {value},ctx,db);
					}
					try {
						DaoFactory.getDao(SecSignIdLookup.class).updateExtData(secSignId, getOrgId(), fieldType, newValues, db);
					} catch(ValidationException vex) {
						logger.warn(vex, "Cannot update ext data '" + extDataType + "'");
						throw newException("Cannot update ext '" + extDataType + "'", vex);
					}
				}
		}
	}

	/**
	 * Updates user/login name from the parameter `extusername`.
	 * Requires permission "welroren.secsignid.rest.v1.SecSignId.updateExtLoginName" to execution is allowed
	 * @param secSignId secsign id
	 * @param ctx the request context as APEX parameter
	 * @param db database connection as APEX parameter
	 */
	protected void updateExtLoginName(String secSignId, RequestContext ctx, Connection db) throws WorkflowException, SQLException, ServiceException {
		requirePermission("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName");
		// 12 selects "extusername" in updateExtField and must stay in sync with both switches
		// there.
		updateExtField(secSignId, 12, ctx, db);
	}

	/**
	 * Updates GUID from the parameter `extguid`.
	 * Requires permission "welroren.secsignid.rest.v1.SecSignId.updateExtGUID" to execution is allowed
	 * @param secSignId secsign id
	 * @param ctx the request context as APEX parameter
	 * @param db database connection as APEX parameter
	 */
	protected void updateExtGuid(String secSignId, RequestContext ctx, Connection db) throws WorkflowException, SQLException, ServiceException {
		requirePermission("welroren.secsignid.rest.v1.SecSignId.updateExtGUID");
		updateExtField(secSignId, 11, ctx, db);
	}

	/**
	 * Updates person id from the parameter `extpersonid`.
	 * Requires permission "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId" to execution is allowed
	 * @param secSignId secsign id
	 * @param ctx the request context as APEX parameter
	 * @param db database connection as APEX parameter
	 */
	protected void updateExtPersonId(String secSignId, RequestContext ctx, Connection db) throws WorkflowException, SQLException, ServiceException {
		requirePermission("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId");
		updateExtField(secSignId, 14, ctx, db);
	}

	/**
	 * Updates customer/client id from the parameter `extcustomerid`.
	 * Requires permission "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId" to execution is allowed
	 * @param secSignId secsign id
	 * @param ctx the request context as APEX parameter
	 * @param db database connection as APEX parameter
	 */
	protected void updateExtCustomerId(String secSignId, RequestContext ctx, Connection db) throws WorkflowException, SQLException, ServiceException {
		requirePermission("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId");
		updateExtField(secSignId, 15, ctx, db);
	}

	/**
	 * Updates eppn/shibboleth from the parameter `exteppnshibboleth`.
	 * Requires permission "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth" to execution is allowed
	 * @param secSignId secsign id
	 * @param ctx the request context as APEX parameter
	 * @param db database connection as APEX parameter
	 */
	protected void updateExtEppnShibboleth(String secSignId, RequestContext ctx, Connection db) throws WorkflowException, SQLException, ServiceException {
		requirePermission("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth");
		updateExtField(secSignId, 16, ctx, db);
	}

	/**
	 * Updates employee number from the parameter `extemployeeno`.
	 * Requires permission "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber" to execution is allowed
	 * @param secSignId secsign id
	 * @param ctx the request context as APEX parameter
	 * @param db database connection as APEX parameter
	 */
	protected void updateExtEmployeeNumber(String secSignId, RequestContext ctx, Connection db) throws WorkflowException, SQLException, ServiceException {
		requirePermission("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber");
		updateExtField(secSignId, 17, ctx, db);
	}

	/**
	 * Generic handling for ext data field update.
	 * @param secSignId secsign id
	 * @param dataType data type of field which will be updated
	 * @param ctx the request context as APEX parameter
	 * @param db database connection as APEX parameter
	 */
	private final void updateExtField(String secSignId, int dataType, RequestContext ctx, Connection db) throws WorkflowException, SQLException, ServiceException {
		String fieldParam;
		// The data type ids accepted here must match the cases in updateExtFieldValues. Any other
		// id throws the unknown-field exception.
		switch(dataType) {
			case 11:
				fieldParam = "extguid";
				break;
			case 12:
				fieldParam = "extusername";
				break;
			case 14:
				fieldParam = "extpersonid";
				break;
			case 15:
				fieldParam = "extcustomerid";
				break;
			case 16:
				fieldParam = "exteppnshibboleth";
				break;
			case 17:
				fieldParam = "extemployeeno";
				break;
			default:
				throw badRequest("Unknown external data field.");
		}

		// An absent parameter gives an empty array, which deletes the field or stores a null
		// shadow entry.
		String[] newValues = getListParameter(fieldParam).toArray(new String[0]);
		updateExtFieldValues(secSignId, dataType, newValues, ctx, db);
	}

	/**
	 * Generic handling for ext data field update.
	 * @param secSignid secsign id
	 * @param dataType data type of field which will be updated
	 * @param newValues the new values of the field
	 * @param ctx the request context as APEX parameter
	 * @param db database connection as APEX parameter
	 */
	private final void updateExtFieldValues(final String secSignid,  int dataType, String[] newValues,
											final RequestContext ctx, Connection db) throws WorkflowException, SQLException, ServiceException {
		String fieldName;
		String permission;
		switch(dataType) {
			case 11:
				fieldName = "guid";
				permission = "welroren.secsignid.rest.v1.SecSignId.updateExtGUID";
				break;
			case 12:
				fieldName = "user/login name";
				permission = "welroren.secsignid.rest.v1.SecSignId.updateExtLoginName";
				break;
			case 14:
				fieldName = "person id";
				permission = "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId";
				break;
			case 15:
				fieldName = "customer id";
				permission = "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId";
				break;
			case 16:
				fieldName = "eppn shibboleth";
				permission = "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth";
				break;
			case 17:
				fieldName = "employee number";
				permission = "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber";
				break;
			default:
				throw badRequest("Unknown external data field.");
		}

		logger.info("Update user external '" + fieldName + "' for secsignid '" + secSignid + "'.");
		final SecSignID secsignidInstance=findSecSignId(secSignid, true,ctx,db);
		final PersonDataType personDataType = new PersonDataTypeDao(ctx, getDatabase()).loadById((long) dataType, db);
		// The permission name here only decides whether the change needs confirmation. The
		// permission itself is checked by the callers.
		if(requiresConfirmation(permission, ctx, db)) {
			// changes are stored in the shadow table; unique values must not wait for confirmation on another SecSign ID
			final ExtPersonDataShadowDao shadowDao = new ExtPersonDataShadowDao(ctx, getDatabase());
			// Unique values are checked against pending shadow entries. A value already waiting
			// for confirmation on a different SecSign ID (compared case-insensitively) is rejected
			// with 409. Entries of the same ID are allowed.
			if((newValues != null && newValues.length > 0) && StringUtils.isTrue(personDataType.getUniqueValue())) {
				for (String newValue : newValues) {
					SecSignID foundSecSignId = shadowDao.findSecSignIdByValue(newValue, dataType, getOrgId(), db);
					if (foundSecSignId != null && !foundSecSignId.getSecSignId().equalsIgnoreCase(secSignid)) {
						throw new WorkflowException("Cannot update SecSignID because ext " + fieldName
								+ " shadow entry '" + newValue + "' already exists and waits for confirmation.", 409);
					}
				}
			}
			try {
				SecSignIdLookup extPersonDataDao = DaoFactory.getDao(SecSignIdLookup.class);
				ExtPersonData externalPersonData = extPersonDataDao.findExtPerson(secSignid, getOrgId(), (long) dataType, db);
				// A shadow entry needs an existing ext data row. If none exists, a placeholder
				// with a single empty value is created for the user's person first.
				if(externalPersonData == null) {
					final UserId userId=new UserIdDao(ctx,getDatabase()).findById(secsignidInstance.getUserIdId(), db);
					registerUserId(userId);
					externalPersonData=new ExtPersonDataDao(ctx,getDatabase()).create(userId.getPersonId(),Long.valueOf(dataType),new String[] {""},db);
				}
				// One shadow entry is stored per value. No values store a single entry with null
				// content, which the shadow helper records as an UPDATE.
				if((newValues != null && newValues.length > 0)) {
					for(String newValue: newValues) {
						storeExtPersonDataShadow(newValue, externalPersonData, secSignid, db);
					}
				} else {
					storeExtPersonDataShadow(null, externalPersonData, secSignid, db);
				}
			} catch(ValidationException vex) {
				throw newException("Cannot store ext person data of SecSignID '" + secSignid + "' in shadow table", vex);
			}
		} else {
			// On the direct path, a null or empty value list deletes the field.
			if ((newValues == null || newValues.length == 0)) {
				// null or empty is equal to delete
				DaoFactory.getDao(SecSignIdLookup.class).deleteExtData(secSignid, getOrgId(), dataType, db);
			} else {
				try {
					DaoFactory.getDao(SecSignIdLookup.class).updateExtData(secSignid, getOrgId(), dataType, newValues, db);
				} catch(ValidationException vex) {
					throw new WorkflowException("Cannot update ext " + fieldName + ": " + vex.getMessage(),
							500, vex);
				}
			}
		}
		// Changes are flushed on both the confirmation and the direct path.
		flushChanges();
	}
	/**
	 * helper function to create new extPersonDataShadow objects
	 *
	 *
	 * @param value               the new value
	 * @param newExtPersonData    the person data
	 * @param secSignId              the secsign id id string
	 * @param dbCon               the db connection
	 */
		private final void storeExtPersonDataShadow(String value, ExtPersonData newExtPersonData,
										final String secSignId,  Connection dbCon)
		throws WorkflowException, ServiceException, SQLException {

		ExtPersonDataShadowDao extPersonDataShadowDao = DaoFactory.getDao(ExtPersonDataShadowDao.class);
			ExtPersDatShadow shadow = extPersonDataShadowDao.createShadow(newExtPersonData);
		shadow.setShadowCreatedBy(session.getLoggedInSecSignId());
		shadow.setShadowOrgId(getOrgId());
		shadow.setShadowDateCreated(new Date());
		// A null value becomes an UPDATE with null content. Any other value becomes an INSERT
		// carrying that value.
		if (null==value) {
				shadow.setShadowActionType(ActionType.UPDATE);
				shadow.setContent(null);
			} else {
				shadow.setShadowActionType(ActionType.INSERT);
			shadow.setContent(value);
		}
		try {
				extPersonDataShadowDao.insert(shadow, dbCon);
		} catch(SQLIntegrityConstraintViolationException ex) {
			throw new WorkflowException("Cannot update ext person data of SecSignID '" + secSignId + "' because " +
							"another update needs to be confirmed first",409, ex);
		} catch (ValidationException ex) {
			throw new WorkflowException("Cannot update ext person data of SecSignID '" + secSignId + "': " + ex.getMessage(),  ex);
		}
	}



	/**
	 * Resets the BBS export data of the SecSign id.
	 * Requires permission "welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData" to execution is allowed
	 * If the change needs confirmation, an id profile entry with both BBS export dates reset is stored in the shadow
	 * database table; a 409 indicates that another update on the given SecSign ID needs to be confirmed first.
	 * @param secSignId secsign id
	 * @param ctx the request context as APEX parameter
	 * @param db database connection as APEX parameter
	 * @return always an empty map
	 * @throws WorkflowException if the user is not allowed or the shadow entry cannot be stored
	 * @throws ServiceException 
	 * @throws SQLException 
	 */
	protected Map<String,Object> updateBbsAndExportData(String secSignId, RequestContext ctx, Connection db) throws WorkflowException, SQLException, ServiceException {
		if(!hasPermission("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData")) {
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update bbs data and export data.", 403);
		}

		final Map<String, Object> serviceMap = new HashMap<>();
		// With confirmation required, a shadow copy of the id profile with both BBS export dates
		// cleared is stored. Otherwise the data is reset directly.
		if (requiresConfirmation("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData",ctx,db)) {
		// set bbsexportdate1 to null in case of updated entry in shadow database table
		logger.trace("Store idprofile for secsignid '" + secSignId + "' in shadow database table.");
		final IdProfile idProfile = loadIdProfile(secSignId, false, ctx, db);
		IdProfileShadowWriter idProfileShadowDao = new IdProfileShadowWriter(ctx, getDatabase());
		IdProfileShadow shadow = idProfileShadowDao.createShadow(idProfile);
		shadow.setShadowOrgId(getOrgId());
		shadow.setShadowCreatedBy(session.getLoggedInSecSignId());
		shadow.setShadowDateCreated(new Date());
		shadow.setShadowActionType(ActionType.UPDATE);
		// reset both bbsexportdate1 and bbsexportdate2 to null
		shadow.setBbsExportDate1(null);
		shadow.setBbsExportDate2(null);
		try {
			idProfileShadowDao.insert(shadow, db);
		} catch(ValidationException vex) {
			throw newException("Cannot store id profile of SecSignID '" + secSignId + "' in shadow table for BBS export date update", vex);
		} catch(SQLIntegrityConstraintViolationException e) {
			throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignId + "' because " +
					"another update needs to be confirmed first", 409, e);
		}
		} else {
			// update directly without shadow entry
			SecSignID secsignidInstance=findSecSignId(secSignId, true,ctx,db);
			Long userId=getSessionUserIdId();
			resetBbsExportData(secsignidInstance,userId,ctx,db);
		}
		// The returned map is always empty.
		return serviceMap;
	}

    //</editor-fold>

    //<editor-fold desc="SecSignIdUserService.5">

    private final void setNewUserPassword(@NotNull final SecSignID userId, @NotNull final String pwd,
                                          final int UserType, @NotNull final Long orgId,
                                          Connection connection) throws WorkflowException {
        Logger.debug("Set user password for secsignid '" + userId.getName() + "'.");
        try {
            if (ServiceLocator.getInstance().getUserDetailsService().validatePasswordPolicy(pwd, null, userId.getName(), userId.getId(),
                                                               UserType, orgId, connection)) {
                final SecSignIdLookup dao = DaoFactory.getDao(SecSignIdLookup.class);
                dao.updatePassword(userId, pwd, connection); // set password
            } else {
                final String errMsg = "The password of the new user is not allowed according to the password policy.!";
                Logger.info("The password for the new user '" + userId.getName()
                        + "' is not allowed according to password policy. Creation will be aborted!");
                throw new WorkflowException(errMsg, 400);
            }
        } catch (ServiceException | SQLException e) {
            throw new WorkflowException("The password cannot be updated for '" + userId.getName() + "': " + e.getMessage(),
                                        500, e);
        }
    }

    /**
     * Re-activates the given SecSignID by clearing its BBS export dates and sending a starter letter.
     *
     * @param userId   The SecSignID to activate.
     * @param mandId   The mandant ID.
     * @param orgId    The organization ID.
     * @param context  The request context
     * @param connection The open DB connection.
     *
     * @throws WorkflowException If any error occurs
     */
    protected void activateUser(SecSignID userId, Long mandId, Long orgId,
                                RequestContext context, Connection connection)
            throws WorkflowException, SQLException, ServiceException {
        // Export user data to BBS or other system
        final IdProfile keysToFind = new IdProfile();
        keysToFind.setUserIdId(userId.getUserIdId());

        // null the bbs dates
        final IdProfile values = new IdProfile();
        values.setNullColumns(new String[]{"bbsExportDate1", "bbsExportDate2"});

        final IdProfileUpdater updater = new IdProfileUpdater(context, getDatabase());
        try {
            updater.update(values, keysToFind, connection);
        } catch (ValidationException ex) {
            Logger.error(ex, "Cannot set bss export dates to null");
            throw newException("Cannot set BBS export dates to null", ex);
        }

        // Notify the BBS system of the user (re-)activation
        final String bbsUrl = ServiceLocator.getInstance().getUserConfigDao().loadUserConfig(getOrgId()).getBbsExportUrl();
        Logger.info("User data shall be exported to BBS system '" + bbsUrl + "' to (re-)activate user '" + userId + "'.");
        if (bbsUrl != null) {
            try {
                ServiceLocator.getInstance().getUserDetailsService().sendStarterLetter(userId, mandId, orgId, true, false, connection);
            } catch (MailException ex) {
                throw newException("The starter letter cannot be sent for '" + userId.getName() + "'", ex);
            }
        } else {
            throw new WorkflowException("Cannot export data to BBS because no url for BBS was specified in properties.", 500);
        }
    }

    /**
     * Updates the password of a user based on a SecSign ID refno.
     *
     * @param secSignId The SecSign ID refno.
     * @param context The request context.
     * @param connection The open DB connection.
     *
     * <pre>
     * Valid request parameters are:
     *  "oldpwd" : String = Old password that needs to be changed.
     *  "newpwd" : String = New password that should be set.
     *  "resetpwd" : String = If set, decides whether the user must change the password at next login.
     *  "sendrestoration" : String = If set to "true", the restoration data of the user is returned.
     * </pre>
     *
     * @throws WorkflowException In case of error.
     * @throws ServiceException In case of error.
     *
     *  * <pre>
     * Depending on the usage success, the following HTTP status codes are returned:
     *  * "200" : The password has been patched.
     *  * "400" : The new password is empty or the old password is not correct.
     *  * "403" : The user is not allowed to update password data.
     *  * "404" : Restoration data was requested but restoration is not enabled for this user.
     *  * "500" : The password cannot be updated for unknown reasons (e.g. DB connection error).
     * </pre>
     */
    protected Map<String, Object> updateUserPassword(String secSignId, RequestContext context, Connection connection)
            throws WorkflowException, ServiceException, SQLException {
        // Operations permissions:
        // :welroren.secsignid.rest.v1:SecSignId.updateUserPassword
        if (!secSignId.equalsIgnoreCase(session.getLoggedInSecSignId())
                && !hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPassword")
                && !hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified")) {
            throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update password data.",
                                        403);
        }

        final SecSignID secSignIdentity = findSecSignId(secSignId, true, context, connection);
        return changePassword(secSignIdentity, context, connection);
    }

    /**
     * Resets the password of a SecSign ID. The reset is either stored in the shadow table, done by
     * sending a password letter via BBS or done by setting a new temporary password.
     *
     * @param secSignId The SecSign ID refno.
     * @param context The request context.
     * @param connection The open DB connection.
     *
     * @throws WorkflowException In case of error.
     * @throws ServiceException In case of error.
     */
    protected Map<String, Object> resetUserPassword(String secSignId, RequestContext context, Connection connection)
            throws WorkflowException, SQLException, ServiceException {
        requirePermission("welroren.secsignid.rest.v1.SecSignId.resetUserPassword");

        final SecSignID secSignIdentity = findSecSignId(secSignId, true, context, connection);

        final Long orgId = getOrgId();

        if (requiresConfirmation("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", context, connection)) {
            Logger.info("Store password reset of secsignid '" + secSignId + "' in shadow database table.");

            final SecSignIDShadow shadow = DaoFactory.getDao(SecSignIdShadowService.class).createShadow(secSignIdentity);
            shadow.setCreatedBy(getSessionUserIdId());
            shadow.setDateCreated(new java.util.Date()); // use current date as date the action was initiated
            shadow.setActionType(ActionType.UPDATE);
            shadow.setResetFlag(Boolean.TRUE);

            // create a temporary password
            final String tmpPwd = ServiceLocator.getInstance().getUserDetailsService().generatePassword(secSignIdentity.getName(), 2, orgId, connection);

            try {
                SecSignIdShadowService.attachPassword(shadow, tmpPwd);
                DaoFactory.getDao(SecSignIdShadowService.class).save(shadow, connection); // save shadow
            } catch (Exception e) {
                throw newException("Cannot store reset password in secsign id shadow table", e);
            }
        } else if (ServiceLocator.getInstance().getUserConfigDao().loadUserConfig(getOrgId()).getBbsPasswordUrl() != null) {
            try {
                ServiceLocator.getInstance().getUserDetailsService().sendPasswordLetter(secSignIdentity, session.getLoggedInSecSignId(), null,
                                                           false, false, connection);
            } catch (MailException e) {
                throw newException("The password letter cannot be sent for '" + secSignIdentity.getName() + "'", e);
            }
        } else {
            // create a temporary password
            final String tmpPwd = ServiceLocator.getInstance().getUserDetailsService().generatePassword(secSignIdentity.getName(), 2, orgId, connection);

            try {
                final SecSignIdLookup dao = DaoFactory.getDao(SecSignIdLookup.class);
                dao.updatePassword(secSignIdentity, tmpPwd, connection); // reset password
            } catch (Exception e) {
                throw newException("The password cannot be reset for '" + secSignIdentity.getName() + "'", e);
            }
        }

        return new HashMap<>();
    }

    /**
     * Sets a new temporary password for a user and e-mails it if requested
     */
    private final void resetPasswordWithTemporary(final String secSignID, RequestContext context,
                                                  Connection connection)
            throws WorkflowException, ServiceException, SQLException {
        requirePermission("welroren.secsignid.rest.v1.SecSignId.resetUserPassword");
        Logger.info("SecSign ID (POST) reset user password with temporary password");

        SecSignID secSignIDObject = findSecSignId(secSignID, true, context, connection);

        // get the organization
        final Long orgId = getOrgId();

        // create a temporary password
        final String tmpPwd = ServiceLocator.getInstance().getUserDetailsService().generatePassword(secSignIDObject.getName(), 2, orgId, connection);

        // set password
        try {
            final SecSignIdLookup dao = DaoFactory.getDao(SecSignIdLookup.class);
            dao.updatePassword(secSignIDObject, tmpPwd, connection); // reset password
        } catch (Exception e) {
            throw new WorkflowException("The password cannot be set for the user: " + secSignID, e);
        }

        // send email?
        if ("sendmail".equals(getParameter("action"))) {
            // load details
            final IdProfile userDetails = new IdProfileUpdater(context, getDatabase()).loadProfile(secSignIDObject, connection);
            final String userEmail = userDetails.getEmailAddress();

            if (StringUtils.isEmpty(userEmail)) {
                throw new WorkflowException("Didn't send the email containing their new temporary password to SecSign ID '" + secSignID + "' because they don't have an email address assigned.");
            }

            // send email
            Logger.info("Preparing to send email with the new temporary password to " + secSignID);

            Map<String, String> params = new HashMap<>();
            params.put("SECSIGNID", secSignID);
            params.put("USER_NAME", secSignID);
            params.put("USER_PASSWORD", tmpPwd);

            try {
                EmailDelivery mailDelivery = EmailDelivery.create(EMailPatternKind.INITIAL_LOGIN_ONBOARDING, getOrgId());
                mailDelivery.setRecipient(secSignIDObject).withParams(params).send(connection);
            } catch (Exception ex) {
                throw new WorkflowException(
                    "Cannot send the email containing their new temporary password to SecSign ID :" + secSignID, ex);
            }
        }
    }

    /**
     * Update the user password of an secsignid.
     *
     * @param userIdentity The SecSign ID.
     * @param context The request context.
     * @param connection The open DB connection.
     *
     * <pre>
     * Valid request parameters are:
     *  "resetpwd" : String = If set and "true", a password is reset and the user must change the password
     *                at next login. If not set, the flag is set if another user who is not an admin
     *                changes the password.
     *  "oldpwd" : String = Old password that needs to be changed.
     *  "newpwd" : String = New password that should be set.
     *  "sendrestoration" : String = If set to "true", the restoration data of the user is returned.
     * </pre>
     *
     * @throws WorkflowException In case of error.
     * @throws ServiceException In case of error.
     *
     * <pre>
     * Returns the restoration data of the user (including "restorecode") if "sendrestoration" is set,
     * else an empty document.
     *
     * Depending on the usage success, the following HTTP status codes are returned:
     *  * "200" : The password has been patched.
     *  * "400" : The new password is empty or the old password is not correct.
     *  * "404" : Restoration data was requested but restoration is not enabled for this user.
     *  * "500" : The password cannot be updated for unknown reasons (e.g. DB connection error).
     * </pre>
     */
    protected Map<String, Object> changePassword(SecSignID userIdentity, RequestContext context, Connection connection)
            throws WorkflowException, ServiceException {
        final String secSignId = userIdentity.getName();
        Logger.debug("Update user password for secsignid  '" + secSignId + "'.");


        final String oldPassword = getParameter("oldpwd");
        final String newPassword = getParameter("newpwd");

        // the old password is checked unless the caller may update passwords unverified
        boolean checkOldPwd = !hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified");

        final boolean createRestoreUrl = Boolean.parseBoolean(getParameter("sendrestoration"));

        // skip password check if the password is not set !!
        if (checkOldPwd && userIdentity.getName().equalsIgnoreCase(session.getLoggedInSecSignId())) {
            byte[] pwdDecoded = Base64Codec.decode(userIdentity.getPassword());
            byte[] pwdHashDecoded = Base64Codec.decode(userIdentity.getPasswordHash());

            if (pwdDecoded == null && pwdHashDecoded == null) {
                checkOldPwd = false;
                Logger.info("There is no old password set in the db as the user sets the password for the first time.");
            }
        }

        final boolean validOldPwd;
        if (checkOldPwd) {
            boolean ok;
            try {
                ok = getEmailValidator().validatePassword(userIdentity, oldPassword, getClientAddress(), null, true, false, true, false, null, connection);
            } catch (SQLException | ServiceException | ValidationException ex) {
                Logger.error(ex, "Cannot validate password of user");
                ok = false;
            }

            validOldPwd = ok;
        } else {
            validOldPwd = true;
            Logger.info("Won't check the old password of the user.");
        }

        // Return value
        final Map<String, Object> data = new HashMap<>();

        if (validOldPwd) {
            if (!StringUtils.isEmpty(newPassword)) {
                if (ServiceLocator.getInstance().getUserDetailsService().validatePasswordPolicy(newPassword, oldPassword, userIdentity.getName(), null,
                                                                   2, getOrgId(), connection)) {
                    // The password must be changed at next login if it is set by another user who is not an admin.
                    boolean forReset = !secSignId.equalsIgnoreCase(session.getLoggedInSecSignId()) && !isAdminSession();

                    if (hasParameter("resetpwd")) {
                        forReset = Boolean.parseBoolean(getParameter("resetpwd"));
                    }

                    try {
                        final SecSignIdLookup dao = DaoFactory.getDao(SecSignIdLookup.class);
                        dao.updatePassword(userIdentity, newPassword, forReset, connection); // reset password
                    } catch (Exception e) {
                        throw new WorkflowException("The password cannot be updated for '" + userIdentity.getName() + "': " + e.getMessage(),
                                                    500, e);
                    }

                    final int accountType = userIdentity.getLoginType();
                    if (accountType == 1 || accountType == 3) {
                        if (createRestoreUrl) {
                            // load the restoration data
                            final Map<String, Object> info = Collections.singletonMap("restorecode", userIdentity.getRestorecode());

                            final CharSequence code = (CharSequence) info.get("restorecode");
                            if (code == null || code.length() != 8) {
                                throw new WorkflowException("The password cannot be updated because restoration is not enabled for '" + userIdentity.getName() + "'",
                                                            404);
                            }

                            data.putAll(info);
                        }
                    }
                } else {
                    throw new WorkflowException("The new password for '" + userIdentity.getName()
                            + "' is not allowed according to the password policy.", 400);
                }
            } else {
                throw new WorkflowException(
                    "Cannot update user password. New password is null or empty.", 400);
            }
        } else {
            throw new WorkflowException(
                "The old password for '" + userIdentity.getName() + "' is not correct", 400);
        }

        return data;
    }

    /**
     * Updates the deletion grace period of a user based on a SecSign ID refno.
     *
     * @param secSignId The SecSign ID refno.
     * @param context The request context.
     * @param connection The open DB connection
     *
     * <pre>
     * Valid request parameters are:
     *  "dltgraceperiodbegin" : String = Date of deletion grace period begin. If not set, the grace period is removed.
     *  "dltgraceperiodduration" : String = Deletion grace period duration as String
     * </pre>
     *
     * @throws WorkflowException In case of error.
     *
     * <pre>
     * Depending on the usage success, the following HTTP status codes are returned:
     *  * "200" : The deletion grace period has been updated.
     *  * "400" : The deletion grace period could not be parsed.
     *  * "403" : The user is not allowed to update deletion grace periods.
     *  * "404" : The user cannot be found.
     *  * "500" : The deletion grace period could not be stored.
     * </pre>
     */
    private final void updateDeletionGracePeriod(String secSignId, RequestContext context, Connection connection) throws WorkflowException, SQLException {
        // Operations permissions:
        // :welroren.secsignid.rest.v2:SecSignId.updateDeletionGracePeriod
        if (!hasPermission("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod")) {
            throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update deletion grace period.",
                                        403);
        }

        Logger.debug("Update deletion grace period for SecSign ID '" + secSignId + "'.");

        final SecSignID secSignIdentity = findSecSignId(secSignId, true, context, connection);

        final String deletionGracePeriodBeginString = getParameter("dltgraceperiodbegin");
        final String deletionGracePeriodDurationString = getParameter("dltgraceperiodduration");

        Date deletionGracePeriodBegin = null;
        Long deletionGracePeriodDuration = null;

        if ((null != deletionGracePeriodBeginString) && !deletionGracePeriodBeginString.isEmpty()) {
            try {
                deletionGracePeriodBegin = parseDate(deletionGracePeriodBeginString);
            } catch (ParseException ex) {
                throw new WorkflowException(
                    "Could not parse the specified Deletion Grace Period Begin Date: " + ex.getMessage(), 400, ex);
            }

            try {
                deletionGracePeriodDuration = Long.valueOf(deletionGracePeriodDurationString);
            } catch (NumberFormatException ex) {
                throw new WorkflowException(
                    "Could not parse the specified Deletion Grace Period Duration: " + ex.getMessage(), 400, ex);
            }

            Logger.debug("Setting deletion grace period for user to begin at " + deletionGracePeriodBegin
                    + " with duration of " + deletionGracePeriodDuration);
        } else {
            Logger.debug("Removing deletion grace period for user.");
        }

        if ((null != session)
                && requiresConfirmation("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", context, connection)) {
            Logger.info("Store updated deletion grace period of secsignid '" + secSignId + "' in shadow database table.");

            final SecSignIdShadowService dao = new SecSignIdShadowService(context, getDatabase());

            final SecSignIDShadow shadow = dao.createShadow(secSignIdentity);
            shadow.setCreatedBy(getSessionUserIdId());
            shadow.setDateCreated(new java.util.Date()); // use current date as date the action was initiated
            if (deletionGracePeriodBegin == null) {
                shadow.setActionType(ActionType.REMOVE_DELETION_GRACE_PERIOD);
            } else {
                shadow.setActionType(ActionType.SET_DELETION_GRACE_PERIOD);
            }
            shadow.setGracePeriodBegin(deletionGracePeriodBegin);
            shadow.setGracePeriodDuration(deletionGracePeriodDuration);

            try {
                dao.save(shadow, connection); // save shadow
            } catch (Exception e) {
                throw newException("Cannot store deletion grace period in secsign id shadow table", e);
            }
        } else {
            try {
                final SecSignIdLookup dao = DaoFactory.getDao(SecSignIdLookup.class);
                dao.updateGracePeriod(secSignIdentity.getId(), deletionGracePeriodBegin,
                                      deletionGracePeriodDuration, connection);
            } catch (ValidationException | ServiceException | SQLException e) {
                throw new WorkflowException("Can't update the grace period of the SecSign ID: " + e.getMessage(),
                                            500, e);
            }
        }
    }

    /**
     * Updates additional id profile information for a user.
     *
     * @param secSignId The SecSign ID refno.
     * @param context The request context.
     * @param connection The open DB connection.
     *
     * <pre>
     * Valid request parameters include:
     *  "checkbbs" : String = If set together with "sendpwdletter", a password letter is sent via BBS.
     *  "sendpwdletter" : String = If set together with "checkbbs", a password letter is sent via BBS.
     *  "landlinenr" : String = Landline phone number of the account.
     *  "mobilephonenr" : String = Mobile phone number of the account.
     *  "email" : String = E-mail address of the account.
     *  "verifiedemail" : String = If set to "true" by a user allowed to update id profile data, the E-mail address is marked verified.
     * </pre>
     *
     * @throws WorkflowException In case of error.
     * @throws SQLException In case of database error.
     * @throws ServiceException In case of service error.
     *
     * <pre>
     * Depending on the usage success, the following HTTP status codes are returned:
     *  * "200" : The ID profile has been updated.
     *  * "400" : The e-mail address is not valid.
     *  * "403" : The user is not allowed to update id profile data.
     *  * "404" : The user cannot be found.
     *  * "409" : Another update needs to be confirmed first.
     *  * "500" : A confirmation could not be sent or no BBS url is configured.
     * </pre>
     */
    private final void updateIdProfile(String secSignId, RequestContext context, Connection connection)
            throws WorkflowException, SQLException, ServiceException {
        // Operations permissions:
        // :welroren.secsignid.rest.v1:SecSignId.updateUserIdProfileData
        if (!secSignId.equalsIgnoreCase(session.getLoggedInSecSignId())
                && !hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData")) {
            throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update idprofile data.",
                                        403);
        }

        Logger.debug("Update ID profile for SecSign ID '" + secSignId + "'.");

        final SecSignID secSignIdentity = findSecSignId(secSignId, true, context, connection);

        final IdProfileUpdater updater = new IdProfileUpdater(context, getDatabase());

        final Set<String> httpParams = new HashSet<>();
        final IdProfile userCurrentData = updater.loadProfile(secSignIdentity, connection);
        final IdProfile userNewData = createIdProfile(httpParams, false);
        userNewData.setUserIdId(userCurrentData.getUserIdId());

        // check accidentially overriding of existing data
        if (secSignId.equalsIgnoreCase(session.getLoggedInSecSignId())
                && !hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData")) {
            checkEditPermissions(secSignId, userCurrentData, userNewData, httpParams);
        }

        // Apply the mobile phone number verification if the organization requires it.
        final IdProfileMobileVerifier mobileVerifier = new IdProfileMobileVerifier(context, getDatabase());
        mobileVerifier.verify(userNewData, secSignIdentity.getUserIdId(), getOrgId(), connection);

        if (!httpParams.isEmpty()) {
            userNewData.setNullColumns(httpParams.toArray(new String[0]));
        }

        syncIdentVisibility(userNewData, userCurrentData);

        // A password letter via BBS is only sent with request parameter "checkbbs".
        boolean notifyBbs = Boolean.parseBoolean(getParameter("checkbbs"));

        // Changes to the E-mail address need to be confirmed (except for the address is empty).
        final String currentEmail = userCurrentData.getEmailAddress();
        final String newEmail = getParameter("email");

        if ((newEmail != null) && !newEmail.isEmpty()) {
            if (newEmail.contains(";") || newEmail.contains("<") || newEmail.contains(">")) {
                Logger.error("New e-mail address is not valid \"" + newEmail + "\"");
                throw new WorkflowException("This e-mail address is not valid.", 400);
            } else if (newEmail.chars().filter(ch -> ch == '@').count() != 1) {
                Logger.error("New e-mail address is not valid \"" + newEmail + "\"");
                throw new WorkflowException("The e-mail address is not valid.", 400);
            }
        }

        final boolean emailAddressVerified = Boolean.parseBoolean(getParameter("verifiedemail"))
                && hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData");
        final boolean emailAddressChanged = !StringUtils.isEmpty(newEmail)
                && !newEmail.equalsIgnoreCase(currentEmail)
                && !emailAddressVerified;

        // Check if verification of email address is required
        if (!emailAddressChanged && (newEmail != null) && !newEmail.isEmpty()) {
            if (emailAddressVerified) {
                userNewData.setEmailAddressVerifd(Boolean.TRUE);
            } else {
                userNewData.setEmailAddressVerifd(userCurrentData.getEmailAddressVerifd());
            }
        } else if (newEmail == null) {
            userNewData.setEmailAddressVerifd(userCurrentData.getEmailAddressVerifd());
        } else {
            userNewData.setEmailAddressVerifd(Boolean.FALSE);
        }

        // Check mobile phone number change.
        final String currentMobile = userCurrentData.getMobilPhoneNr();
        final PhoneNumber mobilePhone = parsePhoneNumber("mobilephonenr");
        final String mobilePhoneNumber = (mobilePhone != null) ? mobilePhone.getNumber() : "";

        final boolean mobilePhoneChanged = !PhoneNumberParser.isSamePhoneNumber(mobilePhoneNumber, currentMobile);
        boolean sendMobilePhoneVerification = !StringUtils.isEmpty(mobilePhoneNumber) && mobilePhoneChanged;

        if (sendMobilePhoneVerification && !isSmsAvailable(getOrgId())) {
            Logger.warn("Setting the new mobile phone number directly as confirmed since no SMS provider is available "
                            + "to send a confirmation TAN.");
            sendMobilePhoneVerification = false;
            userNewData.setMobilPhoneNrVerifd(Boolean.TRUE);
        }

        if (sendMobilePhoneVerification || StringUtils.isEmpty(mobilePhoneNumber)) {
            userNewData.setMobilPhoneNrVerifd(Boolean.FALSE);
        }

        // Check landline number change.
        final String currentLandline = userCurrentData.getLandlineNr();
        final PhoneNumber landlinePhone = parsePhoneNumber("landlinenr");
        final String landlinePhoneNumber = (landlinePhone != null) ? landlinePhone.getNumber() : "";

        boolean sendLandlineVerification = !StringUtils.isEmpty(landlinePhoneNumber)
                && !PhoneNumberParser.isSamePhoneNumber(landlinePhoneNumber, currentLandline);
        if (sendLandlineVerification || StringUtils.isEmpty(landlinePhoneNumber)) {
            userNewData.setLandlineNrVerifd(Boolean.FALSE);
        }

        if (requiresConfirmation("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", context, connection)) {
            // Take care of all attributes which have not been sent and set the previous value
            // before storing it in the shadow table.

            if ((userNewData.getTitle() == null) && !httpParams.contains("title")) {
                // value is null because not parseable from request -> value has not been sent --> set previous value again
                userNewData.setTitle(userCurrentData.getTitle());
            }

            if ((userNewData.getNobilityTitle() == null) && !httpParams.contains("NobilityTitle")) {
                userNewData.setNobilityTitle(userCurrentData.getNobilityTitle());
            }

            if ((userNewData.getFirstName() == null) && !httpParams.contains("FirstName")) {
                userNewData.setFirstName(userCurrentData.getFirstName());
            }

            if ((userNewData.getMiddleName() == null) && !httpParams.contains("MiddleName")) {
                userNewData.setMiddleName(userCurrentData.getMiddleName());
            }

            if ((userNewData.getLastName() == null) && !httpParams.contains("LastName")) {
                userNewData.setLastName(userCurrentData.getLastName());
            }

            if ((userNewData.getBirthDate() == null) && !httpParams.contains("BirthDate")) {
                userNewData.setBirthDate(userCurrentData.getBirthDate());
            }

            if ((userNewData.getBirthPlace() == null) && !httpParams.contains("BirthPlace")) {
                userNewData.setBirthPlace(userCurrentData.getBirthPlace());
            }

            if ((userNewData.getBirthCountry() == null) && !httpParams.contains("BirthCountry")) {
                userNewData.setBirthCountry(userCurrentData.getBirthCountry());
            }

            if ((userNewData.getEmailAddress() == null) && !httpParams.contains("EmailAddress")) {
                userNewData.setEmailAddress(userCurrentData.getEmailAddress());
            }

            if ((userNewData.getMobilPhoneNr() == null) && !httpParams.contains("MobilPhoneNr")) {
                userNewData.setMobilPhoneNr(userCurrentData.getMobilPhoneNr());
            }

            if ((userNewData.getSalutation() == null) && !httpParams.contains("Salutation")) {
                userNewData.setSalutation(userCurrentData.getSalutation());
            }

            if ((userNewData.getMailSalutation() == null) && !httpParams.contains("MailSalutation")) {
                userNewData.setMailSalutation(userCurrentData.getMailSalutation());
            }

            if ((userNewData.getLanguage() == null) && !httpParams.contains("Language")) {
                userNewData.setLanguage(userCurrentData.getLanguage());
            }

            if ((userNewData.getPosition() == null) && !httpParams.contains("Position")) {
                userNewData.setPosition(userCurrentData.getPosition());
            }

            if ((userNewData.getDepartment() == null) && !httpParams.contains("Department")) {
                userNewData.setDepartment(userCurrentData.getDepartment());
            }

            if ((userNewData.getCompanyName() == null) && !httpParams.contains("CompanyName")) {
                userNewData.setCompanyName(userCurrentData.getCompanyName());
            }

            if ((userNewData.getCo() == null) && !httpParams.contains("Co")) {
                userNewData.setCo(userCurrentData.getCo());
            }

            if ((userNewData.getAttrAddition1() == null) && !httpParams.contains("AttrAddition1")) {
                userNewData.setAttrAddition1(userCurrentData.getAttrAddition1());
            }

            if ((userNewData.getAttrAddition2() == null) && !httpParams.contains("AttrAddition2")) {
                userNewData.setAttrAddition2(userCurrentData.getAttrAddition2());
            }

            if ((userNewData.getAddress1() == null) && !httpParams.contains("Address1")) {
                userNewData.setAddress1(userCurrentData.getAddress1());
            }

            if ((userNewData.getAddress2() == null) && !httpParams.contains("Address2")) {
                userNewData.setAddress2(userCurrentData.getAddress2());
            }

            if ((userNewData.getCity() == null) && !httpParams.contains("City")) {
                userNewData.setCity(userCurrentData.getCity());
            }

            if ((userNewData.getState() == null) && !httpParams.contains("State")) {
                userNewData.setState(userCurrentData.getState());
            }

            if ((userNewData.getZipCode() == null) && !httpParams.contains("ZipCode")) {
                userNewData.setZipCode(userCurrentData.getZipCode());
            }

            if ((userNewData.getCountry() == null) && !httpParams.contains("Country")) {
                userNewData.setCountry(userCurrentData.getCountry());
            }

            if ((userNewData.getUserPrincipalName() == null) && !httpParams.contains("userPrincipalName")) {
                userNewData.setUserPrincipalName(userCurrentData.getUserPrincipalName());
            }

            if ((userNewData.getAdObjectGUID() == null) && !httpParams.contains("adObjectGuid")) {
                userNewData.setAdObjectGUID(userCurrentData.getAdObjectGUID());
            }

            if ((userNewData.getAdObjectSid() == null) && !httpParams.contains("adObjectSid")) {
                userNewData.setAdObjectSid(userCurrentData.getAdObjectSid());
            }

            Logger.info("Store idprofile for secsignid '" + secSignId + "' in shadow database table.");

            final IdProfileShadowWriter dao = new IdProfileShadowWriter(context, getDatabase());

            final IdProfileShadow shadow = dao.createShadow(userNewData);
            shadow.setShadowCreatedBy(session.getLoggedInSecSignId());
            shadow.setShadowOrgId(getOrgId());
            shadow.setShadowDateCreated(new java.util.Date()); // use current date as date the action was initiated

            if (notifyBbs && Boolean.parseBoolean(getParameter("sendpwdletter"))) {
                shadow.setShadowActionType(ActionType.UPDATE_AND_SEND_PASSWORD_LETTER);
            } else {
                shadow.setShadowActionType(ActionType.UPDATE);
            }

            try {
                dao.save(shadow, connection); // save shadow
            } catch (ValidationException e) {
                throw newException("Cannot store id profile of SecSignID '" + secSignId + "' in shadow table", e);
            } catch (SQLIntegrityConstraintViolationException cvex) {
                throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignId + "' because another update needs to be confirmed first", 409, cvex);
            }
        } else {
            // Execute the user details update for the SecSign ID ...

            if (mobilePhoneChanged && requiresConfirmation("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber", context, connection)) {
                // The new mobile phone needs confirmation, move the change to a shadow entry.
                Logger.info("Store idprofile for secsignid '" + secSignId
                        + "' in shadow database table for mobile phone number change.");

                final IdProfileShadowWriter dao = new IdProfileShadowWriter(context, getDatabase());
                final IdProfileShadow phoneUpdate = new IdProfileShadow();
                phoneUpdate.setShadowDateCreated(new java.util.Date()); // use current date as date the action was initiated
                phoneUpdate.setUserIdId(userNewData.getUserIdId());
                phoneUpdate.setShadowCreatedBy(session.getLoggedInSecSignId());
                phoneUpdate.setShadowOrgId(getOrgId());
                phoneUpdate.setMobilPhoneNr(userNewData.getMobilPhoneNr());
                phoneUpdate.setShadowActionType(ActionType.UPDATE_MOBILE_PHONE_NUMBER);

                try {
                    dao.save(phoneUpdate, connection); // save shadow
                } catch (ValidationException e) {
                    throw newException("Cannot store id profile of SecSignID '" + secSignId + "' in shadow table", e);
                } catch (SQLIntegrityConstraintViolationException cvex) {
                    throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignId + "' because another update needs to be confirmed first", 409, cvex);
                }

                // Do not update the mobile phone number directly since this is still unconfirmed.
                userNewData.setMobilPhoneNr(userCurrentData.getMobilPhoneNr());
                httpParams.remove("MobilPhoneNr");
            }

            try {
                final IdProfile keyForUpdate = new IdProfile();
                keyForUpdate.setUserIdId(secSignIdentity.getUserIdId());
                updater.update(userNewData, keyForUpdate, connection);

                // E-mail was changed, send a link with the confirmation code to the new address
                if (emailAddressChanged) {
                    Logger.debug("Will send an e-mail with a confirmation link for the updated e-mail address of SecSign ID '" + secSignId + "'.");

                    final boolean success;
                    try {
                        success = ServiceLocator.getInstance().getUserDetailsService().sendEmailConfirmation(secSignId, getOrgId(),
                                                                                userNewData.getEmailAddress(), connection);
                    } catch (MailException e) {
                        throw newException("Sending the e-mail with the confirmation code to SecSign ID '" + secSignId
                                            + "' failed: " + e.getMessage(), e);
                    }

                    if (!success) {
                        throw new WorkflowException("Could not send e-mail with the e-mail address confirmation "
                                                        + "code to SecSign ID '" + secSignId + "'",
                                                    500);
                    }
                }

                // Mobile phone number was changed, send SMS with the confirmation TAN to the new number if needed
                if (sendMobilePhoneVerification && !hasPermission("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber")) {
                    String userHost = null;
                    final InetAddress clientAddress = getClientAddress();
                    if (clientAddress != null) {
                        userHost = clientAddress.getHostAddress();
                    }

                    final String serverHost = getBaseUrl();
                    Logger.debug("Will send an SMS with a confirmation code for the updated mobile phone number of "
                                     + "SecSign ID '" + secSignId + "'.");

                    try {
                        ServiceLocator.getInstance().getUserDetailsService().sendSmsConfirmation(secSignIdentity, true,
                                                                    null, userHost, serverHost, getOrgId(),
                                                                    EMailPatternKind.NEW_TELEPHONE_NUMBER_CONFIRMATION_WITH_SMS_OTP, connection);
                    } catch (MailException e) {
                        throw newException("Sending the SMS with the confirmation code to SecSign ID '" + secSignId + "' "
                                            + "failed: " + e.getMessage(), e);
                    }
                }

                if (notifyBbs && Boolean.parseBoolean(getParameter("sendpwdletter"))) {
                    final String bbsUrl = ServiceLocator.getInstance().getUserConfigDao().loadUserConfig(getOrgId()).getBbsPasswordUrl();
                    Logger.info("User is sent a password letter to BBS system '" + bbsUrl
                                    + "' because of an user profile update of user '" + secSignIdentity + "'.");

                    if (bbsUrl != null) {
                        try {
                            ServiceLocator.getInstance().getUserDetailsService().sendPasswordLetter(secSignIdentity, session.getLoggedInSecSignId(), session.getLoggedInSecSignId(),
                                                                       false, false, connection);
                        } catch (MailException e) {
                            throw newException("The starter letter cannot be sent for '" + secSignIdentity.getName() + "'", e);
                        }
                    } else {
                        throw new WorkflowException("Cannot export data to BBS because no url for BBS was specified in properties.", 500);
                    }
                }
            } catch (ValidationException ex) {
                throw newException("Cannot update the ID profile of SecSignID '" + secSignId + "': " + ex.getMessage(),
                                ex);
            }
        }

        flushChanges();
    }
    //</editor-fold>

    //<editor-fold desc="SecSignIdUserService.6">
/**
 * User service for SecSign IDs.
 *
 */
	/**
	 * Checks if the visibility of some user account data changed and updates the visibility of other elements in the
	 * same user profile group.
	 * 
	 * @param changedProfile
	 *        The profile with the changes; it may still contain elements not changed.
	 * @param currentProfile
	 *        The current profile of this user.
	 */
	private final void syncIdentVisibility(IdProfile changedProfile, IdProfile currentProfile)
	{
		// Only a non-null identVisib that differs from the current one counts as a change. A null
		// here means the request left the field out, so the member fields drive the outcome in the
		// else branch.
		final boolean identVisibChanged =
				changedProfile.getIdentVisib() != null &&
						!changedProfile.getIdentVisib().equals(currentProfile.getIdentVisib());
		if (identVisibChanged)
		{
			// PUBLIC overrides whatever member visibilities the request carried. Only
			// changedProfile is modified; currentProfile is only read.
			if (VisibilityType.PUBLIC.equals(changedProfile.getIdentVisib()))
			{
				changedProfile.setFirstNameVisib(VisibilityType.PUBLIC);
				changedProfile.setLastNameVisib(VisibilityType.PUBLIC);
				changedProfile.setEmailAddrVisib(VisibilityType.PUBLIC);
			}

			// CONTACTS only raises PRIVATE members to CONTACTS and leaves PUBLIC members alone, so
			// no member ends up narrower than the group setting.
			if (VisibilityType.CONTACTS.equals(changedProfile.getIdentVisib()))
			{
				if (VisibilityType.PRIVATE.equals(changedProfile.getFirstNameVisib())) changedProfile.setFirstNameVisib(VisibilityType.CONTACTS);
				if (VisibilityType.PRIVATE.equals(changedProfile.getLastNameVisib())) changedProfile.setLastNameVisib(VisibilityType.CONTACTS);
				if (VisibilityType.PRIVATE.equals(changedProfile.getEmailAddrVisib())) changedProfile.setEmailAddrVisib(VisibilityType.CONTACTS);
			}
		}
		else
		{
			// The group setting is unchanged, so narrowing any member narrows the group. This test
			// reads the current identVisib, not the one being written.
			if (VisibilityType.PUBLIC.equals(currentProfile.getIdentVisib()) &&
					(VisibilityType.CONTACTS.equals(changedProfile.getFirstNameVisib()) ||
					VisibilityType.CONTACTS.equals(changedProfile.getLastNameVisib()) ||
					VisibilityType.CONTACTS.equals(changedProfile.getEmailAddrVisib())))
			{
				changedProfile.setIdentVisib(VisibilityType.CONTACTS);
			}

			// Each call lowers identVisib by one step at most. When the current value is PUBLIC,
			// only the branch above can fire, giving CONTACTS even if a member is PRIVATE. The
			// value becomes PRIVATE only in a later call whose current value is already CONTACTS.
			if (VisibilityType.CONTACTS.equals(currentProfile.getIdentVisib()) &&
					(VisibilityType.PRIVATE.equals(changedProfile.getFirstNameVisib()) ||
							VisibilityType.PRIVATE.equals(changedProfile.getLastNameVisib()) ||
							VisibilityType.PRIVATE.equals(changedProfile.getEmailAddrVisib())))
			{
				changedProfile.setIdentVisib(VisibilityType.PRIVATE);
			}
		}
	}

	/**
	 * Updates the softkey of a SecSign ID.
	 * 
	 * @param secSignID
	 *        The secSign ID.
	 * @param enc
	 *        The request context.
	 * @param conn
	 *        A connection object.
	 * @throws WorkflowException
	 *         if an error occurs.
	 */
	private final void updateSoftKey(String secSignID,
			RequestContext enc,
			Connection conn)
	throws WorkflowException, SQLException {
		// Acting on the caller's own SecSign ID needs no extra permission, and the comparison
		// ignores case. Any other ID must pass the permission check before anything is logged or
		// loaded. secSignID must not be null.
		if(!secSignID.equalsIgnoreCase(session.getLoggedInSecSignId()))
		{
			this.requirePermission("welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID");
		}

		// The log line is written only after the permission check has passed.
		Logger.info("Update softkey for SecSign ID '" + secSignID + "'.");
		// The user ID for the update comes from the stored SecSign ID record, never from the
		// request.
		final SecSignID secSignId = findSecSignId(secSignID, true, enc, conn);

		final UploadedFile file = getRequest().getUploadedFile("softkey");
		// A missing upload and an empty one, size 0, are both rejected before any password
		// handling.
		if(file == null || file.getSize() < 1)
		{
			throw new WorkflowException("No softkey uploaded.", 405);
		}

		final byte[] contents = file.getContent();
		final String password = getParameter(new String[]{"pin"});
		// Only a missing "pin" parameter is rejected. An empty string is passed on as the
		// password.
		if(password == null)
		{
			throw new WorkflowException("No softkey encryption password specified in update request.", 405);
		}
		final Long userId = secSignId.getUserIdId();

		try
		{
			// This is a positional call. Besides the connection, it passes only the softkey bytes,
			// the PIN, the group and user IDs, false, and 1; every other slot is null. The order
			// must stay in step with updateUser's signature. Shifting one argument would put the
			// softkey bytes or the PIN into another slot.
			storeSoftKey(userId, contents, password, enc, conn);
		}
		catch (Exception e)
		{
			// Every exception from the update, runtime ones included, reaches the caller as a
			// WorkflowException.
			throw newException("Cannot update user softkey", e);
		}
	}

	/**
	 * Deletes the softkey of a SecSign ID.
	 *
	 * @param secSignID
	 *        The secSign ID.
	 * @param enc
	 *        The request context.
	 * @param conn
	 *        A connection object.
	 * @throws WorkflowException
	 *         if an error occurs.
	 */
	private final void deleteSoftKey(String secSignID,
			RequestContext enc,
			Connection conn)
	throws WorkflowException, ServiceException, SQLException
	{
		// Same rule as for updates: own ID without a check, any other ID only with the permission
		// checked here.
		if(!secSignID.equalsIgnoreCase(session.getLoggedInSecSignId()))
		{
			this.requirePermission("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID");
		}

		Logger.info("Delete softkey for SecSign ID '" + secSignID + "'.");
		final SecSignID secSignId = findSecSignId(secSignID, true, enc, conn);

		// Deletion is keyed by the user ID of the loaded record, so the ID must resolve before
		// anything is removed.
		deleteSoftKeyOfUser(secSignId.getUserIdId(), enc, conn);
	}

	/**
	 * Deletes a certificate of a SecSign ID.
	 *
	 * @param secSignID
	 *        The secSign ID.
	 * @param certificateId
	 *        The certificate's ID.
	 * @param enc
	 *        The request context.
	 * @param conn
	 *        A connection object.
	 * @throws WorkflowException
	 *         if an error occurs.
	 */
	private final void deleteCertificate(String secSignID,
			Long certificateId,
			RequestContext enc,
			Connection conn)
	throws WorkflowException, ServiceException, SQLException
	{
		// As above, only a caller acting on another SecSign ID goes through the permission check.
		if(!secSignID.equalsIgnoreCase(session.getLoggedInSecSignId()))
		{
			this.requirePermission("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID");
		}

		Logger.info("Delete certificate with ID '" + certificateId + "' for SecSign ID '" + secSignID + "'.");
		final SecSignID secSignId = findSecSignId(secSignID, true, enc, conn);

		// The certificate is addressed by the loaded record's user ID together with certificateId.
		// This method does not check certificateId itself.
		deleteCertificateOfUser(secSignId.getUserIdId(), certificateId, enc, conn);
	}

	/**
	 * Checks if the new user profile implies forbidden changes.
	 * 
	 * @param secSignID
	 *        The secSign ID.
	 * @param oldProfile
	 *        The user's old profile.
	 * @param newProfile
	 *        The user's new profile.
	 * @param changedElements
	 *        A collection of fields that have changed for the new profile.
	 * @throws WorkflowException
	 *         if the new profile implies changes that have been disabled by the administrator.
	 * @throws ServiceException
	 *         if the user config data cannot be determined.
	 * @throws SQLException
	 *         if a database exception occurs.
	 */
	private final void checkEditPermissions(String secSignID,
			IdProfile oldProfile,
			IdProfile newProfile,
			Set<String> changedElements)
	throws WorkflowException, ServiceException, SQLException
	{
		// The config is looked up per user group. With no config, every field and visibility is
		// editable and the visibility checks below are skipped.
		final IdProfileConf config = ServiceLocator.getInstance().getIdProfileConfigService()
				.getConfig(getOrgId());
		if (config != null)
		{
			// Each locked field follows the same order. First reject a differing value, then clear
			// it in newProfile and drop its key from changedElements so the update keeps the
			// stored value. Clearing before the comparison would hide the change. If a later field
			// throws, the fields already handled stay cleared.
			if(BooleanUtil.isFalse(config.getTitleEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getTitle(), newProfile.getTitle()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'title'.");
				}
				newProfile.setTitle(null);
				// Set.remove is exact and case-sensitive, and the keys mix styles ("title",
				// "FirstName", "upn", "adguid"). Each key must match the caller's key for that
				// field, or the entry stays in changedElements.
				changedElements.remove("title");
			}
			if(BooleanUtil.isFalse(config.getNobilityTitlEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getNobilityTitle(), newProfile.getNobilityTitle()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'NobilityTitle'.");
				}
				newProfile.setNobilityTitle(null);
				changedElements.remove("NobilityTitle");
			}
			if(BooleanUtil.isFalse(config.getLanguageEdit()))
			{
				final String oldLanguage = oldProfile.getLanguage();
				final String newLanguage = newProfile.getLanguage();
				// Language is compared ignoring case and only when both values are set. "de" to
				// "DE", setting a language where none existed, and sending null all pass, and the
				// field is cleared in each case.
				if(oldLanguage != null && newLanguage != null && !oldLanguage.equalsIgnoreCase(newLanguage))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'language'.");
				}
				newProfile.setLanguage(null);
				changedElements.remove("language");
			}
			if(BooleanUtil.isFalse(config.getFirstNameEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getFirstName(), newProfile.getFirstName()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'firstname'.");
				}
				newProfile.setFirstName(null);
				changedElements.remove("FirstName");
			}
			if(BooleanUtil.isFalse(config.getMiddleNameEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getMiddleName(), newProfile.getMiddleName()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'middlename'.");
				}
				newProfile.setMiddleName(null);
				changedElements.remove("MiddleName");
			}
			if(BooleanUtil.isFalse(config.getLastNameEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getLastName(), newProfile.getLastName()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'lastname'.");
				}
				newProfile.setLastName(null);
				changedElements.remove("LastName");
			}
			if(BooleanUtil.isFalse(config.getBirthDateEdit()))
			{
				final Date oldDate = oldProfile.getBirthDate();
				final Date newDate = newProfile.getBirthDate();
				// Birth date rules: two set dates must compare equal to the millisecond. Adding a
				// date where none was stored is rejected, and sending null against a stored date
				// passes.
				if(oldDate != null && newDate != null)
				{
					if(oldDate.compareTo(newDate) != 0)
					{
						throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
								+ "because the user is not allowed to edit field 'birthdate'.");
					}
				}
				else if(oldDate == null && newDate != null)
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'birthdate'.");
				}

				newProfile.setBirthDate(null);
				changedElements.remove("BirthDate");
			}
			if(BooleanUtil.isFalse(config.getBirthPlaceEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getBirthPlace(), newProfile.getBirthPlace()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'birthplace'.");
				}
				newProfile.setBirthPlace(null);
				changedElements.remove("BirthPlace");
			}
			if(BooleanUtil.isFalse(config.getBirthCountryEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getBirthCountry(), newProfile.getBirthCountry()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'birthcountry'.");
				}
				newProfile.setBirthCountry(null);
				changedElements.remove("BirthCountry");
			}
			if(BooleanUtil.isFalse(config.getEmailAddressEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getEmailAddress(), newProfile.getEmailAddress()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'emailaddress'.");
				}
				newProfile.setEmailAddress(null);
				changedElements.remove("EmailAddress");
			}
			if(BooleanUtil.isFalse(config.getMobilPhoneNrEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getMobilPhoneNr(), newProfile.getMobilPhoneNr()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'mobilephonenr'.");
				}
				newProfile.setMobilPhoneNr(null);
				changedElements.remove("MobilPhoneNr");
			}
			if(BooleanUtil.isFalse(config.getLandlineNrEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getLandlineNr(), newProfile.getLandlineNr()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'landlinenr'.");
				}
				newProfile.setLandlineNr(null);
				changedElements.remove("LandlineNr");
			}
			if(BooleanUtil.isFalse(config.getPositionEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getPosition(), newProfile.getPosition()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'position'.");
				}
				newProfile.setPosition(null);
				changedElements.remove("Position");
			}
			if(BooleanUtil.isFalse(config.getDepartmentEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getDepartment(), newProfile.getDepartment()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'department'.");
				}
				newProfile.setDepartment(null);
				changedElements.remove("Department");
			}
			if(BooleanUtil.isFalse(config.getUpnEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getUserPrincipalName(), newProfile.getUserPrincipalName()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field '" + "userPrincipalName" + "'.");
				}
				newProfile.setUserPrincipalName(null);
				changedElements.remove("upn");
			}
			if(BooleanUtil.isFalse(config.getAdGuidEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getAdObjectGUID(), newProfile.getAdObjectGUID()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field '" + "AD object GUID'.");
				}
				newProfile.setAdObjectGUID(null);
				changedElements.remove("adguid");
			}
			if(BooleanUtil.isFalse(config.getAdSidEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getAdObjectSid(), newProfile.getAdObjectSid()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field '" + "AD object SID'.");
				}
				newProfile.setAdObjectSid(null);
				changedElements.remove("adsid");
			}
			if(BooleanUtil.isFalse(config.getCompanyNameEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getCompanyName(), newProfile.getCompanyName()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'companyname'.");
				}
				newProfile.setCompanyName(null);
				changedElements.remove("CompanyName");
			}
			if(BooleanUtil.isFalse(config.getSalutationEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getSalutation(), newProfile.getSalutation()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'salutation'.");
				}
				newProfile.setSalutation(null);
				changedElements.remove("Salutation");
			}
			if(BooleanUtil.isFalse(config.getMailSalutEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getMailSalutation(), newProfile.getMailSalutation()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'mailsalutation'.");
				}
				newProfile.setMailSalutation(null);
				changedElements.remove("MailSalutation");
			}
			if(BooleanUtil.isFalse(config.getAddress1Edit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getAddress1(), newProfile.getAddress1()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'adress1'.");
				}
				newProfile.setAddress1(null);
				changedElements.remove("Address1");
			}
			if(BooleanUtil.isFalse(config.getAddress2Edit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getAddress2(), newProfile.getAddress2()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'address2'.");
				}
				newProfile.setAddress2(null);
				changedElements.remove("Address2");
			}
			if(BooleanUtil.isFalse(config.getCoEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getCo(), newProfile.getCo()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'co'.");
				}
				newProfile.setCo(null);
				changedElements.remove("Co");
			}
			if(BooleanUtil.isFalse(config.getAttrAddition1Edit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getAttrAddition1(), newProfile.getAttrAddition1()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'attraddition1'.");
				}
				newProfile.setAttrAddition1(null);
				changedElements.remove("AttrAddition1");
			}
			if(BooleanUtil.isFalse(config.getAttrAddition2Edit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getAttrAddition2(), newProfile.getAttrAddition2()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'attraddition2'.");
				}
				newProfile.setAttrAddition2(null);
				changedElements.remove("AttrAddition2");
			}
			if(BooleanUtil.isFalse(config.getCityEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getCity(), newProfile.getCity()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'city'.");
				}
				newProfile.setCity(null);
				changedElements.remove("City");
			}
			if(BooleanUtil.isFalse(config.getZipCodeEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getZipCode(), newProfile.getZipCode()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'zip code'.");
				}
				newProfile.setZipCode(null);
				changedElements.remove("ZipCode");
			}
			if(BooleanUtil.isFalse(config.getStateEdit()))
			{
				if(!BooleanUtil.isEqual(oldProfile.getState(), newProfile.getState()))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'state'.");
				}
				newProfile.setState(null);
				changedElements.remove("State");
			}
			if(BooleanUtil.isFalse(config.getCountryEdit()))
			{
				final String oldCountry = oldProfile.getCountry();
				final String newCountry = newProfile.getCountry();
				// Country uses the same rules as language: ignore case, and allow the change when
				// either side is null.
				if(oldCountry != null && newCountry != null && !oldCountry.equalsIgnoreCase(newCountry))
				{
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignID + "' "
							+ "because the user is not allowed to edit field 'country'.");
				}
				newProfile.setCountry(null);
				changedElements.remove("Country");
			}

			// Visibility checks run only after every data field has passed, and only when a config
			// exists.
			this.checkVisibilityPermissions(secSignID, config, oldProfile, newProfile);
		}
	}

	/**
	 * Checks if the new user profile implies forbidden visibility changes.
	 *
	 * @param secSignID
	 *        The secSign ID.
	 * @param config
	 *        The profile configuration.
	 * @param oldProfile
	 *        The user's old profile.
	 * @param newProfile
	 *        The user's new profile.
	 * @throws WorkflowException
	 *         if the new profile implies changes that have been disabled by the administrator.
	 */
	private final void checkVisibilityPermissions(String secSignID,
			final IdProfileConf config,
			final IdProfile oldProfile,
			final IdProfile newProfile)
	throws WorkflowException
	{
		// Each entry pairs a profile field with a config edit flag and a default. Some entries
		// take the data field's own edit flag, such as getMiddleNameEdit or getCityEdit, instead
		// of a separate visibility flag. Turning such a flag off therefore affects both the value
		// and its visibility. A WorkflowException from any entry skips the entries after it.
		this.applyIdProfileField(
				"prfVisibility",
				config.getPrfVisibilityEdit(),
				config.getPrfVisibilityDef(),
				oldProfile::getPrfVisibility,
				newProfile::getPrfVisibility,
				newProfile::setPrfVisibility,
				secSignID);
		this.applyIdProfileField(
				"identVisib",
				config.getIdentVisibEdit(),
				config.getIdentVisibDefault(),
				oldProfile::getIdentVisib,
				newProfile::getIdentVisib,
				newProfile::setIdentVisib,
				secSignID);
		this.applyIdProfileField(
				"languageVisib",
				config.getLanguageVisibEdit(),
				config.getLanguageVisibDef(),
				oldProfile::getLanguageVisib,
				newProfile::getLanguageVisib,
				newProfile::setLanguageVisib,
				secSignID);
		this.applyIdProfileField(
				"nobiliTitVisib",
				config.getNobiliTitVisibEdit(),
				config.getNobiliTitVisibDef(),
				oldProfile::getNobiliTitVisib,
				newProfile::getNobiliTitVisib,
				newProfile::setNobiliTitVisib,
				secSignID);
		this.applyIdProfileField(
				"titleVisib",
				config.getTitleVisibEdit(),
				config.getTitleVisibDefault(),
				oldProfile::getTitleVisib,
				newProfile::getTitleVisib,
				newProfile::setTitleVisib,
				secSignID);
		this.applyIdProfileField(
				"firstNameVisib",
				config.getFirstNameVisibEdit(),
				config.getFirstNameVisibDef(),
				oldProfile::getFirstNameVisib,
				newProfile::getFirstNameVisib,
				newProfile::setFirstNameVisib,
				secSignID);
		this.applyIdProfileField(
				"middleNameVisi",
				config.getMiddleNameEdit(),
				config.getMiddleNameVisiDef(),
				oldProfile::getMiddleNameVisi,
				newProfile::getMiddleNameVisi,
				newProfile::setMiddleNameVisi,
				secSignID);
		this.applyIdProfileField(
				"lastNameVisib",
				config.getLastNameEdit(),
				config.getLastNameVisibDef(),
				oldProfile::getLastNameVisib,
				newProfile::getLastNameVisib,
				newProfile::setLastNameVisib,
				secSignID);
		this.applyIdProfileField(
				"birthDateVisib",
				config.getBirthDateEdit(),
				config.getBirthDateVisibDef(),
				oldProfile::getBirthDateVisib,
				newProfile::getBirthDateVisib,
				newProfile::setBirthDateVisib,
				secSignID);
		this.applyIdProfileField(
				"birthPlaceVisi",
				config.getBirthPlaceEdit(),
				config.getBirthPlaceVisiDef(),
				oldProfile::getBirthPlaceVisi,
				newProfile::getBirthPlaceVisi,
				newProfile::setBirthPlaceVisi,
				secSignID);
		this.applyIdProfileField(
				"birthCntryVisi",
				config.getBirthCntryVisiEdit(),
				config.getBirthCntryVisiDef(),
				oldProfile::getBirthCntryVisi,
				newProfile::getBirthCntryVisi,
				newProfile::setBirthCntryVisi,
				secSignID);
		this.applyIdProfileField(
				"nationltyVisib",
				config.getNationltyVisibEdit(),
				config.getNationalityVisiDef(),
				oldProfile::getNationltyVisib,
				newProfile::getNationltyVisib,
				newProfile::setNationltyVisib,
				secSignID);
		this.applyIdProfileField(
				"emailAddrVisib",
				config.getEmailAddrVisibEdit(),
				config.getEmailAddrVisibDef(),
				oldProfile::getEmailAddrVisib,
				newProfile::getEmailAddrVisib,
				newProfile::setEmailAddrVisib,
				secSignID);
		this.applyIdProfileField(
				"mbilPhnNrVisi",
				config.getMobilPhoneNrEdit(),
				config.getMbilPhnNrVisiDef(),
				oldProfile::getMbilPhnNrVisi,
				newProfile::getMbilPhnNrVisi,
				newProfile::setMbilPhnNrVisi,
				secSignID);
		this.applyIdProfileField(
				"landlineNrVisi",
				config.getLandlineNrEdit(),
				config.getLandlineNrVisiDef(),
				oldProfile::getLandlineNrVisi,
				newProfile::getLandlineNrVisi,
				newProfile::setLandlineNrVisi,
				secSignID);
		this.applyIdProfileField(
				"positionVisib",
				config.getPositionEdit(),
				config.getPositionVisibDef(),
				oldProfile::getPositionVisib,
				newProfile::getPositionVisib,
				newProfile::setPositionVisib,
				secSignID);
		this.applyIdProfileField(
				"departmentVisi",
				config.getDepartmentEdit(),
				config.getDepartmentVisiDef(),
				oldProfile::getDepartmentVisi,
				newProfile::getDepartmentVisi,
				newProfile::setDepartmentVisi,
				secSignID);
		this.applyIdProfileField(
				"companyNamVisi",
				config.getCompanyNamVisiEdit(),
				config.getCompanyNamVisiDef(),
				oldProfile::getCompanyNamVisi,
				newProfile::getCompanyNamVisi,
				newProfile::setCompanyNamVisi,
				secSignID);
		this.applyIdProfileField(
				"salutationVisi",
				config.getSalutationEdit(),
				config.getSalutVisibDefault(),
				oldProfile::getSalutationVisi,
				newProfile::getSalutationVisi,
				newProfile::setSalutationVisi,
				secSignID);
		this.applyIdProfileField(
				"mailSalutVisib",
				config.getMailSalutEdit(),
				config.getMailSalutVisiDef(),
				oldProfile::getMailSalutVisib,
				newProfile::getMailSalutVisib,
				newProfile::setMailSalutVisib,
				secSignID);
		this.applyIdProfileField(
				"address1Visib",
				config.getAddress1Edit(),
				config.getAddress1VisibDef(),
				oldProfile::getAddress1Visib,
				newProfile::getAddress1Visib,
				newProfile::setAddress1Visib,
				secSignID);
		this.applyIdProfileField(
				"address2Visib",
				config.getAddress2Edit(),
				config.getAddress2VisibDef(),
				oldProfile::getAddress2Visib,
				newProfile::getAddress2Visib,
				newProfile::setAddress2Visib,
				secSignID);
		this.applyIdProfileField(
				"coVisibility",
				config.getCoEdit(),
				config.getCoVisibDefault(),
				oldProfile::getCoVisibility,
				newProfile::getCoVisibility,
				newProfile::setCoVisibility,
				secSignID);
		this.applyIdProfileField(
				"attrAddt1Visi",
				config.getAttrAddt1VisiEdit(),
				config.getAttrAddt1VisiDef(),
				oldProfile::getAttrAddt1Visi,
				newProfile::getAttrAddt1Visi,
				newProfile::setAttrAddt1Visi,
				secSignID);
		this.applyIdProfileField(
				"attrAddt2Visi",
				config.getAttrAddt2VisiEdit(),
				config.getAttrAddt2VisiDef(),
				oldProfile::getAttrAddt2Visi,
				newProfile::getAttrAddt2Visi,
				newProfile::setAttrAddt2Visi,
				secSignID);
		this.applyIdProfileField(
				"cityVisibility",
				config.getCityEdit(),
				config.getCityVisibDefault(),
				oldProfile::getCityVisibility,
				newProfile::getCityVisibility,
				newProfile::setCityVisibility,
				secSignID);
		this.applyIdProfileField(
				"zipCodeVisib",
				config.getZipCodeEdit(),
				config.getZipCodeVisibDefaul(),
				oldProfile::getZipCodeVisib,
				newProfile::getZipCodeVisib,
				newProfile::setZipCodeVisib,
				secSignID);
		this.applyIdProfileField(
				"stateVisib",
				config.getStateEdit(),
				config.getStateVisibDefault(),
				oldProfile::getStateVisib,
				newProfile::getStateVisib,
				newProfile::setStateVisib,
				secSignID);
		this.applyIdProfileField(
				"countryVisib",
				config.getCountryEdit(),
				config.getCountryVisibDefaul(),
				oldProfile::getCountryVisib,
				newProfile::getCountryVisib,
				newProfile::setCountryVisib,
				secSignID);
		this.applyIdProfileField(
				"upnVisibility",
				config.getUpnEdit(),
				config.getUpnVisibDefault(),
				oldProfile::getUpnVisibility,
				newProfile::getUpnVisibility,
				newProfile::setUpnVisibility,
				secSignID);
		this.applyIdProfileField(
				"adObjectGUIDVisib",
				config.getAdGuidVisibEdit(),
				config.getAdGuidVisibDefault(),
				oldProfile::getAdObjectGUIDVisib,
				newProfile::getAdObjectGUIDVisib,
				newProfile::setAdObjectGUIDVisib,
				secSignID);
		this.applyIdProfileField(
				"adObjectSidVisib",
				config.getAdSidVisibEdit(),
				config.getAdSidVisibDefault(),
				oldProfile::getAdObjectSidVisib,
				newProfile::getAdObjectSidVisib,
				newProfile::setAdObjectSidVisib,
				secSignID);
	}
    //</editor-fold>

    //<editor-fold desc="SecSignIdUserService.7">

	/**
	 * Calls setIdProfileField at most once and never when useServerNames is true. It passes the
	 * new value only if it differs from the old one and equals the owner's user id; it passes null
	 * when nothing changes (new value null or equal to the old one). For example, with old 5, new
	 * 9 and owner 9 it sets 9. With old 5, new 7 and owner 9 it throws. With old 5 and new 5 it
	 * passes null.
	 */
	private static <T> void applyIdProfileField(String fieldName,
			Boolean useServerNames, T secSignIdOwnerUserId,
			Supplier<T> userIdProfileFieldValue,
			Supplier<T> secSignAppValue, Consumer<T> setIdProfileField,
			String secSignId) throws WorkflowException {
		if (BooleanUtil.isTrue(useServerNames))
			return; // leave the field untouched
		T oldIdProfileValue = userIdProfileFieldValue.get();
		T newIdProfileValue = secSignAppValue.get();
		if (newIdProfileValue != null
				&& !Objects.equals(oldIdProfileValue, newIdProfileValue)) { // need
																			// change
			if (newIdProfileValue.equals(secSignIdOwnerUserId)) {
				Logger.trace("IdProfile update for user '" + secSignId + "': "
						+ "setting '" + fieldName + "' to '"
						+ newIdProfileValue + "' is allowed "
						+ "because its set to the default value.");
				setIdProfileField.accept(newIdProfileValue);
				return;
			} else {
				throw new WorkflowException("Cannot update id profile of "
						+ "SecSignID '" + secSignId
						+ "' because the user is not allowed to edit "
						+ "field '" + fieldName + "'.");
			}
		}
		setIdProfileField.accept(null); // no change
	}

	/**
	 * Set the verified contact data of the supplied secSignId.<br>
	 *
	 * @param secSignId
	 *            the user's name
	 * @param confirmEmail
	 *            true if the user's email address should be confirmed
	 * @param confirmMobile
	 *            true if the user's mobile number should be confirmed
	 * @param confirmLandline
	 *            true if the user's landline number should be confirmed
	 * @throws WorkflowException
	 *             if the data could not be stored
	 * @throws SQLException
	 *             if an SQL error occurs
	 * @throws ServiceException
	 *             if a service fails
	 */
	private final void confirmVerifiedContactData(String secSignId,
			boolean confirmEmail, boolean confirmMobile,
			boolean confirmLandline, RequestContext requestContext,
			Connection conn)
			throws WorkflowException, SQLException, ServiceException {
		StringBuilder sb = new StringBuilder();
		// idProfile holds only the flags to set; field holds the match criterion (the user id id).
		// With all flags false, nothing is appended and the update still runs with no flag set.
		IdProfile idProfile = new IdProfile();
		// All permission checks run before anything is written. A missing permission for any
		// requested field aborts the whole call.
		if (confirmEmail) {
			/* check permission */
			if (!hasPermission(
					"welroren.secsignid.rest.v1.SecSignId.confirmMailAddress")) {
				throw new WorkflowException(
						"User '" + session.getUserName()
								+ "' is not allowed to confirm email address "
								+ "or mobile phone number data.",
						403);
			}
			sb.append("e-mail address ");
			idProfile.setEmailAddressVerifd(Boolean.TRUE);
		}
		if (confirmMobile) {
			/* check permission */
			if (!hasPermission(
					"welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber")) {
				throw new WorkflowException(
						"User '" + session.getUserName()
								+ "' is not allowed to confirm email address "
								+ "or mobile phone number data.",
						403);
			}
			sb.append("mobile phone number ");
			idProfile.setMobilPhoneNrVerifd(Boolean.TRUE);
		}
		if (confirmLandline) {
			/* check permission */
			if (!hasPermission(
					"welroren.secsignid.rest.v1.SecSignId.confirmLandLinePhoneNumber")) {
				throw new WorkflowException(
						"User '" + session.getUserName()
								+ "' is not allowed to confirm email address "
								+ "or mobile phone number data.",
						403);
			}
			sb.append("landline number ");
			idProfile.setLandlineNrVerifd(Boolean.TRUE);
		}
		Logger.info("Setting the " + sb + " as confirmed for SecSign ID  '"
				+ secSignId + "'.");
		/* load userIdId for supplied secsignid */
		long userIdId = findSecSignId(secSignId,
				getSessionOrgId(), true, false, requestContext, conn).getUserIdId();
		/* update the id profile */
		IdProfileUpdater i = new IdProfileUpdater(requestContext,
				getDatabase());
		IdProfile field = new IdProfile();
		field.setUserIdId(userIdId);
		long cnt = 0;
		try {
			cnt = i.update(idProfile, field, conn);
		} catch (ValidationException e) {
			throw new WorkflowException("Could not update the ID profile "
					+ "of the SecSign ID '" + secSignId + "': "
					+ e.getMessage(), e);
		}
		// Exactly one profile row must match; zero or several rows raise an error.
		if (1 != cnt) {
			throw new WorkflowException(
					"The update of the ID profile of the SecSign ID '"
							+ secSignId + "' " + "updated " + cnt
							+ " rows instead of 1.");
		}
	}

	private final void checkAndUpdateTotpSecret(String secSignId,
			RequestContext requestContext, Connection conn)
			throws WorkflowException, SQLException, ServiceException {
		// The owner check ignores case. Owners may always change their own secret. For anyone
		// else, or when the current user has no SecSign ID, the permission is required.
		if (!secSignId.equalsIgnoreCase(session.getLoggedInSecSignId())) { // not the owner
			/* only the correct permission lets you edit a different account */
			if (!hasPermission(
					"welroren.secsignid.rest.v1.SecSignId.updateTotpSecret")) {
				throw new WorkflowException(
						"User '" + session.getUserName()
								+ "' is not allowed to update the TOTP "
								+ "shared secret.",
						403);
			}
		}
		/* if the user is allowed to update the TOTP secret, do so */
		updateTotpSecret(secSignId, requestContext, conn);
	}

	/**
	 * Performs no permission check itself; checkAndUpdateTotpSecret checks before calling it.
	 */
	public void updateTotpSecret(String secSignId,
			RequestContext requestContext, Connection conn)
			throws WorkflowException, SQLException, ServiceException {
		Logger.info("Updating the TOTP shared secret of the SecSign ID '"
				+ secSignId + "'.");
		/* read and parse the supplied parameters */
		byte[] totpSecret = resolveTotpSecret(secSignId);

		/* load the SecSign ID for the supplied name */
		final SecSignID secSignIdBo = findSecSignId(secSignId, true,
				requestContext, conn);
		// The update matches on the name stored in the loaded row, not on the request parameter,
		// which may differ in case.
		SecSignID where = new SecSignID();
		where.setSecSignId(secSignIdBo.getSecSignId());
		/* assemble the data to set */
		SecSignID set = new SecSignID();
		// A zero-length decoded secret passes the length check and is not null, so it is encoded
		// and stored rather than cleared.
		if (null == totpSecret) {
			/* clear the existing TOTP secret */
			set.setNullColumns(new String[] { "totpSecret" });
		} else {
			set.setTotpSecret(java.util.Base64.getEncoder().encodeToString(totpSecret));
		}
		/* update the totp secret */
		long cnt = 0;
		try {
			cnt = DaoFactory.getDao(SecSignIdLookup.class).update(set, where, conn);
		} catch (ValidationException e) {
			throw new WorkflowException(
					"Failed to update the shared TOTP "
							+ "secret of SecSignID '" + secSignId + "': "
							+ e.getMessage(),
					500, e);
		}
		// Exactly one row must be updated; zero or several rows abort with 500.
		if (1 != cnt) {
			throw new WorkflowException(
					"The update of the shared TOTP secret of SecSignID '"
							+ secSignId + "' changed "
							+ cnt + " rows in the database instead of 1.",
					500);
		}
	}

	/**
	 * Returns null when no secret is supplied and generation is not requested. Callers treat null
	 * as "clear the secret". Supplying a secret and asking for generation at the same time is
	 * rejected.
	 */
	private final byte[] resolveTotpSecret(String secSignId)
			throws WorkflowException {
		byte[] totpSecret = null;
		// parseBoolean yields true only for "true" in any case; a missing parameter means false.
		final boolean generateSecret = Boolean
				.parseBoolean(getParameter(new String[] { "generatetotpsecret" }));
		final String suppliedTotpSecretHex = getParameter(new String[] { "totpsecrethex" });
		// An empty parameter counts as not supplied.
		if (StringUtils.isNotEmpty(suppliedTotpSecretHex)) {
			/* set the supplied TOTP secret */
			Logger.debug("Storing the supplied TOTP shared secret "
					+ "for the SecSign ID user " + secSignId);
			if (generateSecret) {
				throw new WorkflowException(
						"Either a TOTP shared secret can be supplied or the "
								+ "server can be asked to generate one. Both "
								+ "at the same time is not possible.",
						500);
			}
			// Base32 is tried first and hex only if that fails. In Base32, 32 characters give 20
			// bytes (5 bits each). In hex, 40 characters give 20 bytes.
			try {
				totpSecret = new Base32Codec()
						.decode(suppliedTotpSecretHex);
			} catch (final IllegalArgumentException e) {
				// cannot use Base32 Decoding ? Maybe hex?
				Logger.debug("The supplied TOTP shared secret "
						+ "for the SecSign ID user " + secSignId
						+ " is not in Base32 format. Will try hexadecimal "
						+ "format.");
				try {
					totpSecret = HexUtil
							.decode(suppliedTotpSecretHex);
				} catch (final IllegalArgumentException e1) {
					throw new WorkflowException(
							"The supplied TOTP shared secret "
									+ "for new SecSign ID user " + secSignId
									+ " is neither in Base32 format nor a in "
									+ "hexadecimal format. Example for the "
									+ "expected format of an SHA-1 shared "
									+ "secret: 01F90F1928D62A0A1C4B9ECF06EA2DFD950D7A5A.",
							500, e1);
				}
			}
			/*
			 * either nothing or a standard OTP secret length of 20 bytes is
			 * expected
			 */
			if (totpSecret.length != 20 && totpSecret.length != 0) {
				throw new WorkflowException("The supplied TOTP shared secret "
						+ "for the new SecSign ID user " + secSignId + " is "
						+ totpSecret.length + " bytes long. It must be 20 "
						+ "bytes long for SHA-1.", 500);
			}
		}
		if (generateSecret) {
			// generate OTP Secret
			Logger.debug("Generating a TOTP shared secret (SHA-1) for the SecSign "
					+ "ID user " + secSignId);
			totpSecret = new byte[20];
			RequestContext.getSecureRandom().nextBytes(totpSecret);
		}
		return totpSecret;
	}

	/**
	 * Start the migration of a secsignid to another secsignid
	 *
	 * @param secSignId
	 *            of the old secsignid
	 * @return a message with the result
	 * @throws WorkflowException
	 *             if the operation failed
	 * @throws ServiceException
	 *             if a service fails
	 * @throws SQLException
	 *             if an sql error occurred
	 */
	private final Map<String, Object> startSecSignIdMigration(String secSignId,
			RequestContext requestContext, Connection conn)
			throws WorkflowException, ServiceException, SQLException {
		requirePermission(
				"welroren.secsignid.rest.v1.SecSignId.migrateSecSignId");
		final String migrateToSecSignId = getParameter(new String[] { "secsignid" });
		return storeSecSignIdMigration(secSignId, migrateToSecSignId,
				requestContext, conn);
	}

	private final Map<String, Object> storeSecSignIdMigration(
			String secSignId, String migrateToSecSignId,
			RequestContext requestContext, Connection conn)
			throws WorkflowException, ServiceException, SQLException {
		// Both names are lower-cased before any lookup or write, so the existence check, the
		// pending-migration check and the shadow row all use the lower-case form.
		final String oldSecSignId = secSignId.toLowerCase();
		final String newSecSignId = migrateToSecSignId.toLowerCase();
		/* store the migration as pending in the shadow table */
		if (requiresConfirmation(
				"welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", requestContext, conn)) {
			Logger.trace("Store secsign id migration of secsignid '" + oldSecSignId
					+ "' in shadow database table.");
			SecSignID oldSecSignIdInternal = findSecSignId(oldSecSignId, true,
					requestContext, conn);
			/* check if another secsignid with the new name exists */
			SecSignID newSecSignIdInternal = findSecSignId(newSecSignId, false,
					requestContext, conn);
			if (newSecSignIdInternal != null) {
				throw new WorkflowException(
						"Cannot migrate SecSignID '" + oldSecSignId
								+ "' to '" + newSecSignId
								+ "' because another " + "user already exists "
								+ "with the name '" + newSecSignId + "'.",
						400);
			}
			final SecSignIdShadowService secSignIdShadowService = new SecSignIdShadowService(
					requestContext, getDatabase());
			/* check if another migration to the new name is pending */
			SecSignIDShadow idShadow = new SecSignIDShadow();
			idShadow.setSecSignId(newSecSignId);
			if (secSignIdShadowService.count(idShadow, conn) > 0) {
				throw new WorkflowException(
						"Cannot migrate SecSignID '" + oldSecSignId
								+ "' to '" + newSecSignId
								+ "' because the new user name is already "
								+ "in use for another migration to be "
								+ "confirmed",
						400);
			}
			/* create the shadow entry by cloning the origin db row */
			SecSignIDShadow shadow = secSignIdShadowService
					.createShadow(oldSecSignIdInternal);
			shadow.setCreatedBy(getSessionUserIdId());
			shadow.setActionType(ActionType.MIGRATION);
			shadow.setActionDate(new Date());
			shadow.setPending(true);
			// The shadow row is a clone of the old row carrying the new name; the old row itself
			// is not changed here.
			shadow.setSecSignId(newSecSignId);
			try {
				secSignIdShadowService.insert(shadow, conn);
			} catch (SQLIntegrityConstraintViolationException e) {
				throw new WorkflowException("Cannot migrate SecSignID '"
						+ oldSecSignId + "' because another "
						+ "migration or password reset "
						+ "needs to be confirmed first", 409, e);
			} catch (Exception e) {
				throw newException("Cannot store reset password "
						+ "in secsign id shadow table", e);
			}
			/* return an empty result */
			return new HashMap<>();
		}
		/* otherwise migrate right away */
		return performSecSignIdMigration(oldSecSignId, newSecSignId,
				getSessionOrgId(), null, requestContext, conn);
	}

	protected Map<String, Object> performSecSignIdMigration(
			String oldSecSignId, String newSecSignId, Long oldUserOrgId,
			Long newUserOrgId, RequestContext requestContext, Connection conn)
			throws WorkflowException, ServiceException, SQLException {
		// Compared ignoring case, consistent with the lower-casing in storeSecSignIdMigration.
		if (oldSecSignId.equalsIgnoreCase(newSecSignId)) {
			throw new WorkflowException(
					"Old and new SecSign ID username are equal. Cannot migrate SecSign ID.",
					400);
		}

		// retrieve ids of old secsignid
		final UserIdDao dao = new UserIdDao(requestContext, getDatabase());
		SecSignID oldUser = findSecSignId(oldSecSignId, true, requestContext,
				conn);
		UserId oldUser_userId = dao.findById(oldUser.getUserIdId(), conn);

		// update id profile
		// remove id profile shadow entries

		final IdProfileUpdater idProfileUpdater = new IdProfileUpdater(
				requestContext, getDatabase());
		final IdProfile idProfile = idProfileUpdater
				.getProfile(oldUser.getUserIdId(), conn);

		// The new SecSign ID is created without an external GUID or TOTP secret; neither is
		// carried over from the old one.
		String extGuid = null;
		byte[] totpSecret = null;

		// create new secsignid
		AuditEntry backupRequest = new AuditEntry(
				10,
				"Acme migration from: " + oldSecSignId);
		// The new ID is created in the old user's organization, not in the session organization.
		Map<String, Object> newSecSignIdResult = createSecSignId(
				newSecSignId, oldUser_userId.getOrgId(), totpSecret,
				idProfile, extGuid, backupRequest, requestContext, conn);

		SecSignID newUser = findSecSignId(newSecSignId, true, requestContext,
				conn);

		// Id and userIdId are cleared so they are not part of the data written. The target row is
		// chosen only by keyIdProfile, which holds the new user's id.
		idProfile.setId(null);
		idProfile.setUserIdId(null);

		IdProfile keyIdProfile = new IdProfile();
		keyIdProfile.setUserIdId(newUser.getUserIdId());
		try {
			idProfileUpdater.update(idProfile, keyIdProfile,
					conn);
		} catch (ValidationException e) {
			throw newException("Cannot update profile of migrated secsign id",
					e);
		}

		IdProfileShadowWriter idProfileShadowWriter = new IdProfileShadowWriter(
				requestContext, getDatabase());
		long cnt = idProfileShadowWriter
				.deleteShadowEntries(oldUser.getUserIdId(), getSessionOrgId(), conn);
		Logger.trace(
				"Deleted " + cnt + " user profile shadow entries.");

		// update person id
		// remove person shadow entries

		final UserId newUser_userId = dao.findById(newUser.getUserIdId(), conn);
		PersonDao personDao = new PersonDao(requestContext, getDatabase());
		Person oldUser_person = personDao.findById(
				oldUser_userId.getPersonId(), conn);
		// Same as for the profile: the old person's id is cleared so the copy is written onto the
		// new person selected by id.
		oldUser_person.setId(null);
		Person person = new Person();
		person.setId(newUser_userId.getPersonId());
		try {
			personDao.update(oldUser_person, person, conn);
		} catch (ValidationException e) {
			throw newException("Cannot update person of migrated secsign id",
					e);
		}

		PersonShadowDao personShadowDao = new PersonShadowDao(requestContext,
				getDatabase());
		cnt = personShadowDao.deleteShadowEntries(oldUser_userId.getPersonId(),
				getSessionOrgId(), conn);
		Logger.trace("Deleted " + cnt + " user person shadow entries.");

		// create new contact entries that link to the new person
		// remove contact shadow entries

		ContactService contactService = new ContactService(requestContext,
				getDatabase());
		Contact oldContacts = new Contact();
		oldContacts.setPersonId(oldUser_userId.getPersonId());
		List<Contact> contacts = contactService
				.findByExample(oldContacts, conn);
		// The new person's existing contacts are deleted only when the old person has contacts to
		// copy. Otherwise they stay as created. The old person's contacts are never deleted here.
		if (!contacts.isEmpty()) {
			Contact contact = new Contact();
			contact.setPersonId(newUser_userId.getPersonId());
			contactService.delete(contact, conn);
			for (Contact c : contacts) {
				// The id is cleared so insert creates a new row instead of reusing the old
				// contact's key.
				c.setId((Long) null);
				c.setPersonId(newUser_userId.getPersonId());
				try {
					contactService.insert(c,
							conn);
				} catch (ValidationException e) {
					throw newException("Cannot insert new contact for "
							+ "migrated secsign id", e);
				}
			}
		}
		ContactShadowDao personContactShadowDao = new ContactShadowDao(
				requestContext, getDatabase());
		cnt = personContactShadowDao
				.deleteShadowEntries(oldUser_userId.getPersonId(), getSessionOrgId(), conn);
		Logger.trace(
				"Deleted " + cnt + " user contact shadow entries.");

		Long oldOrgId = getSessionOrgId();
		PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(
				requestContext, getDatabase());
		ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(requestContext,
				getDatabase());
		ExtPersonData epd = new ExtPersonData();
		epd.setPersonId(oldUser_userId.getPersonId());
		boolean backupFail = false;

		// Each entry is first copied to the new person; a failed copy aborts the migration. It is
		// then re-stored on the old person under a "Migration Backup: <description>" type and the
		// original row is deleted. A failure in this backup part only sets backupFail and the loop
		// goes on.
		for (ExtPersonData extPerson : extPersonDataDao.findByExample(epd, conn)) {
			// write to the new secsignid
			try {
				extPersonDataDao.store(newUser_userId.getPersonId(),
						extPerson.getPersonDataTypeId(),
						new String[] { extPerson.getContent() },
						conn);
			} catch (ValidationException e) {
				throw newException("Cannot update ext person data with type '"
						+ extPerson.getPersonDataTypeId()
						+ "' of migrated secsign id", e);
			}
			// attempt to backup the entry
			try {
				// load the personDataType
				PersonDataType personDataType = personDataTypeDao
						.loadById(extPerson.getPersonDataTypeId(),
								conn);

				// create or get the backup personDateTypeId
				String descr = personDataType != null
						? personDataType.getDescription()
						: null;
				// A type without a stored description falls back to the name returned for its
				// numeric id, so the backup type name is never built from null.
				if (descr == null) {
					descr = "PersonDataType " + extPerson.getPersonDataTypeId();
				}
				// The backup type is looked up by description and created on first use, then
				// reused. For example, description "Phone" gives type "Migration Backup: Phone".
				Long id = personDataTypeDao.findIdByDescription(conn,
						"Migration Backup: " + descr);
				if (id == null) {
					personDataType = new PersonDataType();
					personDataType.setDescription("Migration Backup: " + descr);
					personDataType.setCreatedBy(getSessionUserIdId());
					personDataTypeDao.insert(personDataType, oldOrgId,
							conn);
					id = personDataType.getId();
				}

				// write in the new table
				extPersonDataDao.store(extPerson.getPersonId(), id,
						new String[] { extPerson.getContent() },
						conn);
				// delete in the old table
				extPersonDataDao.delete(extPerson, conn);
			} catch (Exception e) {
				Logger.error(e,
						"Backup of ext person data "
								+ "type '" + extPerson.getDescription()
								+ "' failed");
				backupFail = true;
			}
		}

		ExtPersonDataShadowDao extPersonDataShadowDao = new ExtPersonDataShadowDao(
				requestContext, getDatabase());
		cnt = extPersonDataShadowDao
				.deleteShadowEntries(oldUser_userId.getPersonId(), getSessionOrgId(), conn);
		Logger.trace(
				"Deleted " + cnt + " ext person data shadow entries.");

		// The delete matches on person id alone, so it removes every ext data row of the old
		// person, including backup copies already written for other entries in the loop above.
		if (backupFail) {
			// Backup failed on at one entry => delete completly
			Logger.trace("Backup of ext person data failed. Delete all ext "
					+ "person data entries of migrated SecSignID '"
					+ oldSecSignId + "'.");
			epd = new ExtPersonData();
			epd.setPersonId(oldUser_userId.getPersonId());
			cnt = extPersonDataDao.delete(epd, conn);
			Logger.trace("Deleted " + cnt + " ext person data entries.");
		}

		// keep the 'to be activated' status for the new user

		UserStatusDao2 userStatusTypeDao = new UserStatusDao2(
				requestContext, getDatabase());
		// Status type 6 of the old user is carried over to the new user only if the old user has
		// it.
		UserStatus oldUserStatus = userStatusTypeDao
				.findCurrentStatus(conn,
						oldUser_userId.getId());
		Object statusTo = oldUserStatus != null && Long.valueOf(6L).equals(oldUserStatus.getUserStatusTypeId()) ? oldUserStatus : null;
		if (statusTo != null) {
			changeUserStatus(newUser_userId.getId(), newUser, null,
					6,
					"Changed status to 'to be activated' " + "because of migration",
					requestContext, conn);
		}

		// update usergroup membership

		final UserGroupDao userGroupDao = new UserGroupDao(requestContext,
				getDatabase());
		List<UserGroup> userGroups = userGroupDao.findGroups(
				oldUser_userId.getId(), false, false, conn);
		// Groups are copied one by one. addUserToGroup skips unnamed and "Anonymous" groups and
		// tolerates existing memberships.
		for (final UserGroup userGroup : userGroups) {
			addUserToGroup(userGroup, newUser_userId.getId(), requestContext,
					conn);
		}

		// lock old secsignid
		InetAddress clientAddress = getClientAddress();
		String userAgent = getRequest().getUserAgent();
		try {
			String description = "User '" + oldSecSignId
					+ "' was migrated to new user " + "'"
					+ newSecSignId + "'.";
			// The old ID is locked only after all data has been copied to the new one.
			ServiceLocator.getInstance().getUserDetailsService()
					.lockUser(oldUser, getUserId(), clientAddress, userAgent, description, conn);
		} catch (ValidationException e) {
			throw newException("Cannot lock SecSignID '" + oldSecSignId + "'", e);
		}

		// remove user status shadow entry
		UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao(
				requestContext, getDatabase());
		cnt = userStatusShadowDao.deleteShadowEntries(oldUser.getUserIdId(),
				getSessionOrgId(), conn);
		Logger.trace("Deleted " + cnt + " user status shadow entries.");

		UsageLogBl usageLogBl = new UsageLogBl(requestContext, null);
		SecSignIDUse secSignIDUse = new SecSignIDUse();
		secSignIDUse.setSecSignId(newUser.getSecSignId());
		secSignIDUse.setUseType(SecSignIDUseType.UseType.USE_TYPE_MIGRATED_SECSIGN_ID);
		try {
			usageLogBl.insert(secSignIDUse, conn);
		} catch (Exception e) {
			throw newException(
					"Could not log the migration of a SecSignID in the database",
					e);
		}

		return newSecSignIdResult;
	}

	/**
	 * Add a user to a usergroup
	 *
	 * @param userGroup
	 *            to add the user to
	 * @param userIdId
	 *            of the user
	 * @param requestContext
	 *            the current requestContext
	 * @param conn
	 *            the current database connection
	 * @throws SQLException
	 * @throws WorkflowException
	 * @throws ServiceException
	 *             if somthing goes wrong with the services
	 */
	private final void addUserToGroup(UserGroup userGroup, Long userIdId,
			RequestContext requestContext, Connection conn)
			throws SQLException, WorkflowException, ServiceException {
		Long sessionOrgId = getSessionOrgId();
		// A group of another organization is accepted only when the configuration allows
		// cross-organization assignment; otherwise 403.
		if (!BooleanUtil.isEqual(userGroup.getOrgId(), sessionOrgId)) {
			// Security WARNING: check is necessary to prevent a secsignid from
			// organization A getting added to the usergroup of organization B
			if (!requestContext.getServerSettings().isCrossOrgGroupAssignmentAllowed()) {
				// adding users to groups of another organization is not allowed
				throw new WorkflowException(
						"User will be added to a group in another org. " +
								"Usergroup org '" + userGroup.getOrgId() + "'" +
								" and session org '" + sessionOrgId + "'.",
						403);
			}
			Logger.info("User will be added to a group in another org. "
					+ "Usergroup org '" + userGroup.getOrgId() + "' and "
					+ "session org '" + sessionOrgId + "'.");
		}
		if (userGroup.getName() == null) {
			Logger.warn("Found a group with no groupname. "
					+ "Group has ID :" + userGroup.getId());
			return;
		}
		// Matched ignoring case.
		if (userGroup.getName().equalsIgnoreCase("Anonymous")) {
			Logger.warn("Cannot insert a user into the anonymous group, "
					+ "since this group represents users that are anonymous. "
					+ "Will skip the group.");
			return;
		}

		UserRole userRole = new UserRole();
		userRole.setUserGroupId(userGroup.getId());
		userRole.setUserIdId(userIdId);
		final UserGroupMemberDao userGroupMemberDao = new UserGroupMemberDao(
				requestContext, getDatabase());
		try {
			userGroupMemberDao.insert(userRole, conn);
		} catch (final SQLException e) {
			// A duplicate membership counts as success, so an existing membership does not fail
			// the copy. Any other SQL error is rethrown.
			if (!(e instanceof SQLIntegrityConstraintViolationException))
				throw e;
			/*
			 * user is already member of group => that's fine so far
			 */
			Logger.info("UserID " + userIdId + " is already "
					+ "member of user group " + userGroup.getName());
		} catch (final ValidationException e) {
			throw newException("Cannot update "
					+ "user group membership of user.", e);
		}
	}

	/**
	 * Creates a new SecSign ID user, optionally for a tenant organization.<br>
	 * input params:<br>
	 * 'secsignid': name of the new SecSign ID<br>
	 * 'extguid': external id of the user<br>
	 * 'tenantOrgId': (optional) the tenant organization of the new user<br>
	 * 'migratesecsignid': (optional) take over the user of the main
	 * organization<br>
	 *
	 * @return the created user
	 * @throws WorkflowException
	 *             if the operation failed
	 */
	private final Map<String, Object> createSecSignIdUser(
			RequestContext requestContext, Connection conn)
			throws WorkflowException, ServiceException {
		/* check permission */
		if (!hasPermission(
				"welroren.secsignid.rest.v1.SecSignId.createSecSignId")) {
			throw new WorkflowException(
					"User '" + session.getUserName()
							+ "' is not allowed to create secsignid.",
					403);
		}
		/* read parameters */
		final String newSecSignId = getParameter(new String[] { "secsignid" });
		final String extGuid = getParameter(new String[] { "extguid" });
		/* read and parse the optional TOTP shared secret */
		byte[] totpSecret = resolveTotpSecret(newSecSignId);
		final AuditEntry backupRequest = new AuditEntry(
				6,
				"The user was created by: " + session.getUserName());
		Map<String, Object> result = null;
		IdProfile idProfile = null;
		// If tenant organization ID was supplied, create new user for tenant
		Long tenantOrgId = null;
		Long orgId = getSessionOrgId();
		SecSignID existingMaintransferUser = null;
		// Creating for a tenant needs a separate permission and an access check, after which orgId
		// becomes the tenant id.
		if (hasParameter("tenantOrgId")) {
			if (!hasPermission(
					"welroren.secsignid.rest.v1.TenantUsers.addTenantUser")) {
				throw new WorkflowException(
						"User is not allowed to add tenant users", 403);
			}
			tenantOrgId = getLongParameter(new String[] { "tenantOrgId" });
			/*
			 * check if user is allowed to create a user for this organization
			 */
			OrgTenantHelper.assertTenantOfOrg(tenantOrgId,
					getSessionOrgId(), conn);
			/*
			 * check migration: check if the supplied secsignid does also exist
			 * on the main organizations of the tenant. If yes try to take over
			 * the identity data.
			 */
			orgId = tenantOrgId;
			Logger.info("Creating a new user for the tenant " + tenantOrgId);
			final Boolean migrateTenantUser = getBooleanParameter(
					"migratesecsignid");
			if (Boolean.TRUE.equals(migrateTenantUser)) {
				Long mainOrg = getSessionOrgId();
				// check if the supplied org (session org) is a tenant
				boolean isTenantOrg = OrgManager.isTenant(mainOrg, conn);
				// Migration takes a user from the main organization, so the session organization
				// must not itself be a tenant.
				if (isTenantOrg) {
					throw new WorkflowException("Migration is only allowed for"
							+ " users on the main organization", 403);
				}
				// check if the user exists on the main organization
				existingMaintransferUser = ServiceLocator.getInstance()
						.getTenantMigration().checkUserMigratable(
								newSecSignId, mainOrg, getSessionUserIdId());
				IdProfileTO contact = ServiceLocator.getInstance()
						.getIdProfileService2()
						.getIdProfileTo(existingMaintransferUser.getUserIdId());
				// Values from the request win; contact data fills only first name, last name and
				// email when they are empty.
				idProfile = createIdProfile(null, false);
				if (StringUtils.isEmpty(idProfile.getFirstName())) {
					idProfile.setFirstName(contact.getFirstName());
				}
				if (StringUtils.isEmpty(idProfile.getLastName())) {
					idProfile.setLastName(contact.getLastName());
				}
				if (StringUtils.isEmpty(idProfile.getEmailAddress())) {
					idProfile.setEmailAddress(TenantMigration.getUserEmail(contact,
							existingMaintransferUser.getSecSignId()));
				}
			}
		} else {
			// Check if migrate was requested but no tenant is supplied
			Boolean migratetenantparam = getBooleanParameter(
					"migratesecsignid");
			// migratesecsignid without tenantOrgId is rejected with 400.
			if (Boolean.TRUE.equals(migratetenantparam)) {
				throw new WorkflowException("Migration is only allowed when creating a "
						+ "user on a tenant", 400);
			}
		}
		result = createSecSignIdInternal(newSecSignId, orgId, totpSecret, idProfile, extGuid, backupRequest,
				requestContext, conn, existingMaintransferUser != null);

		// The main-organization user is handed over only after the tenant user exists, because
		// migrateUser receives the loaded new record.
		if (existingMaintransferUser != null) {
			final SecSignID newTenantUser = ServiceLocator.getInstance()
					.getSecSignIdService()
					.findSecSignId(newSecSignId, tenantOrgId, true, false);
			ServiceLocator.getInstance().getTenantMigration().migrateUserToTenant(
					existingMaintransferUser, newTenantUser,
					tenantOrgId, getSessionUserIdId());
		}

		return result;
	}

	/**
	 * Creates an SBD user, stores its custom attributes and sets its user
	 * status to registered.
	 *
	 * @return the map
	 * @throws WorkflowException
	 *             the workflow exception
	 */
	private final Map<String, Object> createSbdUser(
			RequestContext requestContext, Connection conn)
			throws WorkflowException, ServiceException, SQLException {
		/* check permission */
		if (!hasPermission(
				"welroren.secsignid.rest.v1.SecSignId.createSecSignId")) {
			throw new WorkflowException(
					"User '" + session.getUserName()
							+ "' is not allowed to create secsignid.",
					403);
		}
		/* read parameters */
		final String firstname = getParameter(new String[] { "firstname" });
		final String lastname = getParameter(new String[] { "lastname" });
		final String email = getParameter(new String[] { "email" });
		final String adId = getParameter(new String[] { "dienststelle" });
		final String sdTicketId = getParameter(new String[] { "sdticketid" });
		final String idType = getParameter(new String[] { "idtype" });
		final String idNumber = getParameter(new String[] { "idnumber" });

		// The email address, names, department and ticket id are required; idtype and idnumber are
		// not.
		if (StringUtils.isAnyEmpty(new String[] { email, lastname, firstname, adId, sdTicketId })) {
			throw new WorkflowException(
					"Cannot create a SBD user without an email address, "
							+ "firstname, lastname, department, and SD-Ticket-ID.",
					400);
		}

		final String lowerCaseEmail = email.toLowerCase();

		if (StringUtils.isEmpty(lowerCaseEmail)) {
			throw new WorkflowException(
					"Cannot create a SBD user without an email address.", 400);
		}

		// The user name is derived from the lower-cased email address within the session
		// organization.
		final String newSecSignId = generateUserName(lowerCaseEmail,
				getSessionOrgId(), conn);

		final AuditEntry backupRequest = new AuditEntry(
				6,
				"The user was created by: " + session.getUserName());

		// Created without TOTP secret, ID profile or external GUID.
		final Map<String, Object> result = createSecSignId(newSecSignId,
				getSessionOrgId(), null, null, null, backupRequest,
				requestContext, conn);

		/* Store custom personDataTypes */
		storeCustomPersonDataType(
				"sd_ticket_id", sdTicketId,
				AttributeDatatype.STRING, newSecSignId, requestContext, conn);
		storeCustomPersonDataType("sbd_department", adId,
				AttributeDatatype.DEPARTMENT, newSecSignId, requestContext, conn);
		storeCustomPersonDataType("sbd_id_type", idType,
				AttributeDatatype.STRING, newSecSignId, requestContext, conn);
		storeCustomPersonDataType("sbd_id_number", idNumber,
				AttributeDatatype.STRING, newSecSignId, requestContext, conn);

		// Set the userstate to registered
		final SecSignID secSignID = findSecSignId(newSecSignId, true, requestContext, conn);

		UserStatus status = DaoFactory.getDao(UserStatusDao2.class, getDatabase())
				.findCurrentStatus(conn, secSignID.getUserIdId());

		// Status type 7 is set only when the user does not already have it.
		if (status.getUserStatusTypeId().intValue() != 7) {
			try {
				DaoFactory.getDao(UserStatusDao2.class, getDatabase()).setUserStatus(
						secSignID.getUserIdId(), 7L,
						"SBD-Nutzer Erstanlage",
						session.getSecSignId().getUserIdId(), conn);
			} catch (SQLException | ValidationException e) {
				throw new WorkflowException("Failed to set the userstate to 'registered'"
						+ " for the new SBD user: " + newSecSignId, 500, e);
			}
		}

		return result;

	}

	private final void storeCustomPersonDataType(String customName, String customValue,
			Integer dataType, String newSecSignId, RequestContext requestContext, Connection conn)
			throws WorkflowException {
		// The type is looked up by name in the session organization and created if missing; a null
		// id aborts.
		final Long persondatatype;
		try {
			persondatatype = new PersonDataTypeDao(
				requestContext, getDatabase()).getOrCreateId(conn, customName,
						getSessionOrgId(), true);
		} catch (ValidationException | SQLException | ServiceException e) {
			throw newException("Failed to create the personDataType '" + customName + "'", e);
		}
		if (persondatatype == null) {
			throw newException("Failed to create a personDataType for the new custom value!");
		}

		try {
			DaoFactory.getDao(SecSignIdLookup.class, getDatabase())
					.updateExtData(newSecSignId, getSessionOrgId(), persondatatype.intValue(),
							new String[] { customValue }, conn);
		} catch (SQLException | ServiceException | ValidationException e) {
			throw newException("Failed to store custom personDataType '"
					+ customName + "' with the value '" + customValue
					+ "' for the user: " + newSecSignId, e);
		}
	}
    //</editor-fold>

    //<editor-fold desc="SecSignIdUserService.8">
/**
 * Page and service for creating SecSign IDs (first user, admin or internal user, plain user) and
 * for rendering the SecSign ID list from the pattern files.
 */


    /**
     * Creates a new SecSignID as admin/internal user, optionally assigns it to a user group
     * and sends it an onboarding mail with its password.
     * @param orgId
     * @param userGroupId
     * @param requestContext
     * @return
     */
    private final Map<String, Object> createAdminSecSignId(Long orgId, Long userGroupId, RequestContext requestContext, Connection connection) throws WorkflowException, SQLException, ServiceException {
        
        requirePermission("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdmin");
        
        // this parameter will be noted in the change log to stored identify if the user was created with a user group
        String sAccessLvl = "Admin/Internal user";
        
        // check if the user has system admin rights
        if (orgId == null) {
            // A missing org ID means the session org, so the cross-org checks below are skipped.
            orgId = getSessionOrgId();
        }
        boolean bOtherOrg = !orgId.equals(getSessionOrgId());
        // The extra permission is checked before anything is created, so a refused request leaves
        // no user behind.
        if (bOtherOrg) {
            sAccessLvl = "Admin for another org";
            if (!hasAnyPermission("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdminInDifferentOrg")) {
                throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to create secsignid in another org and set the new secsign id as admin.", 403);
            }
        }
        
        // create the secsignid
        String sSecSignId = getParameter("secsignid");
        String sExtGuid = getParameter("extguid");
        // Signature and profile are passed as null, so the internal create builds an empty
        // profile.
        Map<String, Object> mCreate = createSecSignId(sSecSignId, orgId, null, null, sExtGuid, 
                new AuditEntry(10, "User was created with a usergroup/userrole. (" + sAccessLvl + ")"), 
                requestContext, connection);
        Logger.debug("Update user '" + sSecSignId + "' and set characteristics for 'intern' users by assign to usergroup with ID '" + userGroupId + "'.");
        // read the new created secsignid
        SecSignID secSignID = findSecSignId(sSecSignId, orgId, true, false, requestContext, connection);
        
        // get the dao for user group operations
        UserGroupDao dao = new UserGroupDao(requestContext, getDatabase());
        UserGroupMemberDao grpMembershipDao = new UserGroupMemberDao(requestContext, getDatabase());
        // add the user to that group
        if (userGroupId != null) {
            UserGroup group = null;
            // A lookup error is reported as 500 and a group that does not exist as 400. Both
            // happen after the user has already been created.
            try {
                group = dao.findById(userGroupId,connection);
                group = group != null && orgId.equals(group.getOrgId()) ? group : null;
            } catch (Exception e) {
                throw new WorkflowException("No usergroup found with id '" + userGroupId + "': " + e.getMessage(), 500, e);
            }
            if (group == null) {
                throw new WorkflowException("No usergroup found with id '" + userGroupId + "'.", 400);
            }
            
            addUserToGroup(group, secSignID.getUserIdId(), requestContext, connection);
        }
        
        if (bOtherOrg) {
            // A user created in another org must end up in that org's SysAdmin group, and the
            // group is created first if it is missing. If it was just created, sysadminGrpId stays
            // null, so the condition below is always true and the user is added.
            UserGroup sysadminGrp = dao.getByName("SysAdmin", orgId, connection);
            Long sysadminGrpId = sysadminGrp == null ? null : sysadminGrp.getId();
            // if the org doesn't have the sysadmin user group then create it
            if (sysadminGrpId == null) {
                Logger.warn("The org with ID '" + orgId + "' does not have a SysAdmin usergroup. Create a new group.");
                // create the sysadmin grp
                UserGroup group = new UserGroup();
                group.setOrgId(orgId);
                group.setName("SysAdmin");
                try {
                    dao.insert(group, connection);
                } catch (ValidationException | ServiceException | SQLException  e) {
                    throw new WorkflowException("Cannot create SysAdmin group in org with ID '" + orgId + "': " + e.getMessage(), 500, e);
                }
            }
            // add the user to the sysadmin group if it is a different group
            if (userGroupId == null || !userGroupId.equals(sysadminGrpId)) {
                try {
                    grpMembershipDao.addToSysAdminGroup(secSignID.getUserIdId(), connection);
                } catch (ServiceException | SQLException | ValidationException e) {
                    throw new WorkflowException("Cannot add user to SysAdmin group in org with ID '" + orgId + "': " + e.getMessage(), 500, e);
                }
            }
        }
        
        // overwrite default login type
        if (hasParameter("logintype") || hasParameter("userlogintype")) {
            setLoginType(sSecSignId, orgId, requestContext, connection);
        }
        // create a generate password if missing an send it via mail
        Logger.debug("User will be sent an email with generated password to activate user '"+secSignID+"'.");
        // A supplied newuserpwd is used as given. Otherwise a password is generated.
        final String password = getParameter("newuserpwd");
        String sNewUserPwd;
        if (StringUtils.isNotEmpty(password)) {
            sNewUserPwd = password;
        } else {
            // generate a password
            sNewUserPwd = ServiceLocator.getInstance().getUserDetailsService().generatePassword(sSecSignId, 2, getSessionOrgId(), connection);
        }
        // store the password of the new user
        try {
            // Stored before the mail so the password in the mail is the one that works. A failure
            // here aborts with 500 and no mail is sent.
            DaoFactory.getDao(SecSignIdLookup.class)
                .updatePassword(secSignID, sNewUserPwd, connection);
        } catch (Exception e) {
            throw new WorkflowException("The password cannot be updated for '" + sSecSignId + "' to sent an email: " + e.getMessage(), 500, e);
        }
        // Mail errors only add a warning. The created user and its stored password remain.
        try {
            EmailDelivery.create(EMailPatternKind.INITIAL_LOGIN_ONBOARDING, orgId).to(secSignID)
            .withParam("SECSIGNID", sSecSignId)
            .withParam("USER_NAME", sSecSignId)
            .withParam("USER_PASSWORD", sNewUserPwd)
            .send(connection);
        } catch (Exception e) {
            Logger.error(e, "Cannot send email to SecSign ID '" + sSecSignId + "'");
            addWarning("Cannot send email to SecSign ID '" + sSecSignId + "'. Wrong email address in users profile? (Original error message: " + e.getMessage() + ").");
        }
        applyCreationFlags(secSignID, connection);
        return mCreate;
    }

    /**
     * Assign the new user to the configured user type
     *
     * @param secSignID new user.
     * @param orgIdOfNewUser
     * @param userConfig to check if assigning is enabled for the given orgIdOfNewUser
     */
    private final void assignContingentUserType(@NotNull SecSignID secSignID, @NotNull Long orgIdOfNewUser, @NotNull UserConfig userConfig) throws WorkflowException{
        // Throws NullPointerException with these messages; the @NotNull annotations alone do not
        // prevent null at runtime.
        Objects.requireNonNull(secSignID, "Can't set user type for new secsign id because secSignID is null");
        Objects.requireNonNull(orgIdOfNewUser, "Can't set user type for new secsign id because orgIdOfNewUser is null");
        Objects.requireNonNull(userConfig, "Can't set user type for new secsign id because userConfig is null");

        // Without the parameter this is a no-op. That check comes first, so orgs with contingents
        // disabled do not fail ordinary creations.
        Long cntngntUserTypeId = getLongParameter("cntngntUserTypeId");
        if(cntngntUserTypeId == null) {
            Logger.info("No optional contingent user type will be assigned");
            return;
        }

        if(!Boolean.TRUE.equals(userConfig.getEnableUserContngnt())){
            throw new WorkflowException("User contingents are not enabled for org id '" + orgIdOfNewUser + "'.", 400);
        }

        // A tenantOrgId parameter selects the tenant permission instead of the user-contingent
        // one.
        String operationId = hasParameter("tenantOrgId")? "welroren.secsignid.rest.v1.TenantUsers.updateTenantUserType" : "welroren.secsignid.rest.v2.UserContingent.updateUserContingentType";

        if(!hasAnyPermission(operationId)) {
            throw new WorkflowException("User is not allowed to set cntngntUserTypeId.", 403);
        }

        try {
            ServiceLocator.getInstance().getUserContingentManager().assignUserType(getSessionUserIdId(), secSignID, cntngntUserTypeId, null, orgIdOfNewUser);
        } catch (ContingencyException | SQLException | ServiceException e) {
            throw new WorkflowException("Can't assign contingent user type to new user: " + e.getMessage(), 500, e);
        }
    }

    private final Map<String, Object> createSecSignId(String sUsername, Long orgId, byte[] newSignature, IdProfile profile, String sExtGuid, AuditEntry auditEntry, RequestContext requestContext, Connection connection) throws WorkflowException {
       return createSecSignIdInternal(sUsername, orgId, newSignature, profile, sExtGuid, auditEntry, requestContext, connection, false);
    }
    /**
     * Creates a new SecSign ID with an initial Id Profile.
     * <p>
     * To create the ID profile, initProfile values are taken (if given).
     * </p>
     *
     * @param sUsername Username to create the SecSign ID
     * @param orgId Internal unique baseweb org ID.
     * @param newSignature New signature image in byte format.
     * @param initProfile Initial id profile, may be null
     * @param sExtGuid Unique technical guid of the new SecSign ID user if the user should be possible to be created by another system without a unique identification which can be set by the creator e.g. the user id in an external system.
     * @param auditEntry
     * @param requestContext Request context.
     * @param connection
     * @param bRestoreUser true if this is already restored user at creation time
     * @return Returns the result values, including the new SecSign ID.
     */
    private final Map<String, Object> createSecSignIdInternal(String sUsername, Long orgId, byte[] newSignature,
               IdProfile initProfile, String sExtGuid, AuditEntry auditEntry, RequestContext requestContext, Connection connection, boolean bRestoreUser) throws WorkflowException {

        // Result map. It holds the lowercase name under "secsignid", and any values returned by
        // activateRestoration are merged in later, replacing keys of the same name.
        final Map<String, Object> mCreate = new HashMap();

        try {
            if (StringUtils.isEmpty(sUsername)) {
                throw new WorkflowException("Cannot create a SecSignID with empty username.", 400);
            }
            // From here on only the lowercase name is used. It is what gets created, returned
            // under "secsignid", looked up again and mailed, so "Alice" becomes "alice".
            String sLowCaseInput = sUsername.toLowerCase();

            if (StringUtils.isEmpty(sLowCaseInput)) {
                throw new WorkflowException("Cannot create a SecSignID with empty username.", 400);
            }
            if (orgId == null) {
                Logger.debug("Org ID of new user is null. Get the session/hostname org ID.");
                orgId = getSessionOrgId();
            }

            // Must be evaluated before createUser runs. Once the new user exists the counts are no
            // longer zero, so the first-admin branches below would never be taken. Both the user
            // count and the admin count must be zero.
            boolean bFirstAdmin = countAllSecSignIds(connection) < 1L && countAdminUsers(connection) < 1L;
            Logger.info("Create" + (bFirstAdmin ? " the first" : "") + " secsign id with new name '" + sLowCaseInput + "'.");

            // A null profile becomes an empty one, so the validator, the updater and the later
            // getEmailAddress calls always receive a profile.
            if ( null == initProfile ) {
                initProfile = new IdProfile();
            }
            IdProfileMobileVerifier idProfileVal = new IdProfileMobileVerifier(requestContext, getDatabase());
            idProfileVal.verify(initProfile, null, orgId, connection);

            final boolean changePassword = false;
            final Long userid = getSessionUserIdId();

            ServiceLocator.getInstance().getUserDetailsService().createUser(sLowCaseInput, null, orgId, initProfile,
                    changePassword, newSignature, false, sExtGuid, userid, auditEntry, connection, bRestoreUser);
            Logger.info("Created SecSign ID with username '" + sLowCaseInput + "' in org '" + OrgManager.getShortNameByOrgId(orgId, connection) + "'.");

            mCreate.put("secsignid", sLowCaseInput);
            // Re-read after creation because the following steps need the user ID id, which
            // createUser does not return here.
            SecSignID secSignID = findSecSignId(sLowCaseInput, orgId, true, false, requestContext, connection);

            IdProfileUpdater idProfileUpdater = new IdProfileUpdater(requestContext, getDatabase());
            IdProfile orgProfile = new IdProfile();
            orgProfile.setUserIdId(secSignID.getUserIdId());
            idProfileUpdater.update(initProfile, orgProfile, connection);

            JsonObject jsonRequest=JsonParser.parse(JsonUtil.toJson(getParameters()));
            if (jsonRequest!=null && jsonRequest.has("shippingaddress")) {
              // read the shipping address
              JsonObject shipping=jsonRequest.getObject("shippingaddress");

              String co = shipping.getString("co");
              String address1 = shipping.getString("address1");
              String address2 = shipping.getString("address2");
              String zip = shipping.getString("zip");
              String city = shipping.getString("city");
              String country = shipping.getString("country");

              // A shipping contact is only written if address1, zip or city is non-empty. A
              // request carrying only co, address2 or country changes nothing.
              if (StringUtils.isNotEmpty(address1) || StringUtils.isNotEmpty(zip) || StringUtils.isNotEmpty(city)) {

                UserIdDao userIdDao = new UserIdDao(requestContext, getDatabase());

                Person person=findPerson(secSignID.getUserIdId(),requestContext,connection);
                ContactService contactService=new ContactService(requestContext,getDatabase());
                // An existing shipping contact of the person is overwritten field by field,
                // including with nulls for keys missing from the JSON. Otherwise a new contact is
                // built.
                Contact contact=findContact(person.getId(), ContactType.SHIPPING_ADDRESS, requestContext, connection);
                if(contact==null) {
                  contact=new Contact();
                  contact.setPersonId(person.getId());
                  contact.setType(ContactType.SHIPPING_ADDRESS);
                }
                contact.setCareOf(co);
                contact.setAddress1(address1);
                contact.setAddress2(address2);
                contact.setZip(zip);
                contact.setCity(city);
                contact.setCountryId(new CountryDao(requestContext, getDatabase()).findIdByIsoCode(country, connection));

                // A contact without an id has not been stored yet, so it is inserted. One with an
                // id is updated.
                if(null==contact.getId()) {
                  contactService.insert(contact,connection);
                  Logger.debug("Inserted contact "+contact+" for SecSignID '"+sLowCaseInput+"'");
                 } else {
                  contactService.save(contact,connection);
                  Logger.debug("Updated contact "+contact+" for SecSignID '"+sLowCaseInput+"'");
                 }
               }
            }

            // Each external attribute is written twice: once on the user and once in the lookup,
            // keyed by the lowercase name and the session org ID. Only a missing parameter is
            // skipped, so an empty string is still stored.
            String sExtPersonId = getParameter("extpersonid");
            if (sExtPersonId != null) {
                storeExtAttribute(secSignID.getUserIdId(), 14, new String[] { sExtPersonId }, requestContext, connection);
                DaoFactory.getDao(SecSignIdLookup.class).updateExtData(sLowCaseInput, getSessionOrgId(), 14, new String[] { sExtPersonId }, connection);
            }
            String sCustomerId = getParameter("extcustomerid");
            if (sCustomerId != null) {
                storeExtAttribute(secSignID.getUserIdId(), 15, new String[] { sCustomerId }, requestContext, connection);
                DaoFactory.getDao(SecSignIdLookup.class).updateExtData(sLowCaseInput, getSessionOrgId(), 15, new String[] { sCustomerId }, connection);
            }

            // Read the ExtEuid from customer and update it
            String sExtEuid = getParameter("exteppnshibboleth");
            if (sExtEuid != null) {
                // Store this extEuid in the DB
                storeExtAttribute(secSignID.getUserIdId(), 16, new String[] { sExtEuid }, requestContext, connection);
                DaoFactory.getDao(SecSignIdLookup.class).updateExtData(sLowCaseInput, getSessionOrgId(), 16, new String[] { sExtEuid }, connection);
            }

            String sExtEmp = getParameter("extemployeeno");
            if (sExtEmp != null) {
                storeExtAttribute(secSignID.getUserIdId(), 17, new String[] { sExtEmp }, requestContext, connection);
                DaoFactory.getDao(SecSignIdLookup.class).updateExtData(sLowCaseInput, getSessionOrgId(), 17, new String[] { sExtEmp }, connection);
            }
            if (hasParameter("groupsToAdd")) {
                List<String> listOfGroupsToAdd=getListParameter("groupsToAdd");
                // An empty list is skipped so that the group service is not called with nothing to
                // add.
                if (!listOfGroupsToAdd.isEmpty()) {
                    addUserToGroups(secSignID.getUserIdId(), listOfGroupsToAdd, orgId);
                }
            }
            if (hasParameter("loginMethod")) {
                List<Long> listLoginMethodIds = getLongListParam("loginMethod");
                List<String> listLoginMethodGrpNames = new LinkedList<>();
                // Each login method ID expands to the names of its groups, and the user joins all
                // of them in one call. IDs with no groups add nothing.
                for (Long loginMethodId : listLoginMethodIds) {
                    Collection<UserGroup> grps = LoginMethodService.getGroupsForLoginType(getSessionOrgId(), connection, loginMethodId);
                    for (UserGroup grp : grps) {
                        listLoginMethodGrpNames.add(grp.getName());
                    }
                }
                if (!listLoginMethodGrpNames.isEmpty()) {
                    addUserToGroups(secSignID.getUserIdId(), listLoginMethodGrpNames, orgId);
                }
            }
            String newPassword = getParameter("newpwd");
            // Boolean.parseBoolean accepts only "true" in any letter case and treats null as
            // false. An explicit newpwd always wins over generation.
            if (Boolean.parseBoolean(getParameter("generatepwd")) && StringUtils.isEmpty(newPassword)) { // generate a password if one was not set
                newPassword = ServiceLocator.getInstance().getUserDetailsService().generatePassword(sLowCaseInput, 2, orgId, connection);
            }
            // Setting a password also sets login type 2 on the lookup entry.
            if (StringUtils.isNotEmpty(newPassword)) {
                setNewUserPassword(secSignID, newPassword, 2, orgId, connection);
                try {
                    DaoFactory.getDao(SecSignIdLookup.class).updateLoginType(secSignID, LoginMethod.PASSWORD.getCode(), connection);
                } catch (ServiceException e) {
                    throw newException("Cannot update login type of SecSignID '" + sLowCaseInput + "'",  e);
                }
            }
            // Only for the very first user, and only when a password was set. A failure is logged
            // and creation goes on.
            if (bFirstAdmin && StringUtils.isNotEmpty(newPassword)) {
                // disable the pw reset in activate restoration mail of users with internal login
                SecSignID secSignIDWhere = new SecSignID();
                secSignIDWhere.setUserIdId(secSignID.getUserIdId());
                SecSignID secSignIDSet = new SecSignID();
                secSignIDSet.setPasswordReset(Boolean.FALSE);
                try {
                    DaoFactory.getDao(SecSignIdLookup.class).update(secSignIDSet, secSignIDWhere, connection);
                } catch ( Exception e ) {
                    // no cause to crash here
                    Logger.error(e, "Failed to disable the password reset flag for the freshly created super admin.");
                }
            }

            UserConfig userConfig = ServiceLocator.getInstance().getUserConfigDao().loadUserConfig(orgId);
            assignContingentUserType(secSignID, orgId, userConfig);

            boolean sendCreatedMail;
            // check if any mail should be send
            String restoreCode = getParameter("restorecode");
            // The first admin follows the org setting alone and cannot suppress the mail. Other
            // users get the mail if the user config asks for it, or if a password exists and no
            // restore code was given.
            if ( bFirstAdmin ) {
                sendCreatedMail = requestContext.getServerSettings().isOrgSendCreatedMail();
            } else {
                sendCreatedMail = BooleanUtil.isTrue(userConfig.getSendCreatedMail()) ||
                        ( (StringUtils.isEmpty(restoreCode)) && !StringUtils.isEmpty(newPassword) );
            }

            // suppressmail=true overrides any of the reasons above, except for the first admin.
            if (!bFirstAdmin) {
                if(hasParameter("suppressmail")){
                    final boolean bSuppressMail = Boolean.parseBoolean(getParameter("suppressmail"));
                    if(bSuppressMail){
                        sendCreatedMail = false;
                    }
                }
            }

            // Restoration is activated if the user config enables it, if a restore code is
            // present, or if the profile has an email address.
            if ( BooleanUtil.isTrue(userConfig.getActivateRestoratn()) ||
                    !StringUtils.isEmpty(restoreCode) || !StringUtils.isEmpty(initProfile.getEmailAddress())) { // restoration code or email address found

                // Stays empty when only the restore code triggered activation.
                String sActivationInfo = "";
                if(BooleanUtil.isTrue(userConfig.getActivateRestoratn())) {
                    sActivationInfo = " because automatically activation restoration is enabled by user config for org '" + userConfig.getOrgId() + "'.";
                } else {

                    if(initProfile.getEmailAddress() != null) {
                        sActivationInfo = " because an email address (" + initProfile.getEmailAddress() + ") is found in user profile.";
                    }
                }
                Logger.info("Activating Restoration and Updating ID Profile for " + sLowCaseInput + sActivationInfo);

                mCreate.putAll(setRestoration(secSignID, initProfile.getEmailAddress(), restoreCode, true, false, true, requestContext, connection));
            }

            // The created mail needs an email address. USER_PASSWORD may be null when no password
            // was set or generated. The link carries a one-time password created just for this
            // mail.
            if ( sendCreatedMail && StringUtils.isNotEmpty(initProfile.getEmailAddress()) ) {
                final String sOtpKey = initProfile.getEmailAddress();
                final String sOtp = DaoFactory.getDao(OnboardingOtpDao.class).createOtpToken(secSignID.getUserIdId(), sOtpKey, orgId, connection);
                final Map valueMapMail = new HashMap();
                valueMapMail.put("SECSIGNID", sLowCaseInput);
                valueMapMail.put("USER_NAME", sLowCaseInput);
                valueMapMail.put("USER_PASSWORD", newPassword);
                valueMapMail.put("ID_SERVER_SERVICE_NAME", new OrgTheme(orgId).getServiceName(connection));
                valueMapMail.put("ID_SERVER_URL", UrlBuilder.forOrg(orgId)
                        .withBaseUrl(getBaseUrl())
                        .addParameter("otp", sOtp)
                        .build());
                // A failed mail only adds a warning. The user has already been created and
                // remains.
                try {
                    EmailDelivery.create(EMailPatternKind.INITIAL_LOGIN_ONBOARDING, orgId).to(secSignID)
                    .withParams(valueMapMail)
                        .send(connection);
                } catch (Exception e) {
                    Logger.error(e, "Cannot send email to SecSign ID '" + sLowCaseInput + "'");
                    addWarning("Cannot send email to SecSign ID '" + sLowCaseInput + "'. Wrong email address in users profile? (Original error message: " + e.getMessage() + ").");
                }
            }

            Logger.info("Successfully created the SecSign ID '" + sLowCaseInput + "' in org '" + OrgManager.getShortNameByOrgId(orgId, connection) + "'.");
        } catch (JsonParseException e) {
            throw new WorkflowException("SecSign ID shall be created but posted json data could not be parsed: " + e.getMessage(), 400, e);
        } catch (Exception e) {
            final int iStatusCode;
            if (e instanceof MailException) {
                iStatusCode = 400;
            }
            else {
                iStatusCode = 500;
            }
            throw new WorkflowException("SecSign ID cannot be created: " + e.getMessage(), iStatusCode, e);
        }

        return mCreate;
    }


    private final Map<String, Object> createFirstSecSignId(RequestContext requestContext, Connection connection) throws WorkflowException, SQLException, ServiceException {
        Map<String, Object> mCreate;

        final String sSecSignId = getParameter("secsignid");
        final String sExtGuid = getParameter("extguid");
        try {
            Long orgId = getSessionOrgId();
            mCreate = createSecSignId(sSecSignId, orgId, null, null, sExtGuid,
                                                             new AuditEntry(10, "First user in SecSign ID server"),
                                                             requestContext, connection);
            // overwrite default login type
            if (hasParameter("logintype")) {
                setLoginType(sSecSignId, orgId, requestContext, connection);
            }
        } catch (WorkflowException e) {
            // On a WorkflowException the request state is cleared before rethrowing.
            responseData.clear();
            throw e;
        }

        return mCreate;
    }


    @Override
    protected StringBuilder buildListPage() {
        StringBuilder sbcSecSignIdList = new StringBuilder();

        sbcSecSignIdList.append(loadPattern("pattern/pattern_secsignid_create_admin_secsignid.html"));
        sbcSecSignIdList.append(loadPattern("pattern/pattern_secsignid_create_secsignid.html"));
        sbcSecSignIdList.append(loadPattern("pattern/pattern_secsignid_list_dialogs.html"));
        sbcSecSignIdList.append(loadPattern("pattern/pattern_secsignid_list.html"));

        Map<String, String> insert = buildTranslationMap(new HashMap<>(), null);
        // Anything other than Boolean.TRUE, including a missing entry, renders as "false".
        insert.put("%createcntngntusertypeenabled%", String.valueOf(Boolean.TRUE.equals(responseData.get("createcntngntusertypeenabled"))));
        // disable the migration feature
        insert.put("%migrateEnabled%", "false");
        Object oMeta = responseData.get("overallResultCount");

        // Without an overall count the meta placeholder shows "0".
        if (oMeta == null) {
            insert.put("%meta%", "0");
        } else {
            insert.put("%meta%", String.valueOf(oMeta));
        }
        // replacement for values used in the dialog patterns
        putSecSignIdDeleteFlags(insert, userConfig);
        final Map<String, String> values = buildTranslationMap(new HashMap<>(), null);
        values.put("%listpattern%", "secsignid");
        values.put("%statusvalue%", "0");
        values.put("%datefrom%", "");
        values.put("%dateuntil%", "");
        values.put("%name-pattern%", "");
        // Request values are HTML-escaped before they are put back into the page.
        if (hasParameter("status")) {
            values.put("%statusvalue%", escapeHtml(getParameter("status")));
        }
        if (hasParameter("datefrom")) {
            values.put("%datefrom%", escapeHtml(getParameter("datefrom")));
        }
        if (hasParameter("dateuntil")) {
            values.put("%dateuntil%", escapeHtml(getParameter("dateuntil")));
        }
        if (hasParameter("name")) { // strip markup characters from the name filter
            // Removes < > / ' and ", so "a<b>/c" becomes "abc".
            values.put("%name-pattern%", getParameter("name").replaceAll("[<>/'\"]", ""));
        }

        buildTranslationMap(values, responseData);
        values.put("%block-secsignid-value%", String.valueOf(responseData.get("blockSecSignID")));
        values.put("%unblock-secsignid-value%", String.valueOf(responseData.get("unblockSecSignID")));
        
        sbcSecSignIdList.append(loadPattern("pattern/pattern_listview_start.html"));
        // load the header
        sbcSecSignIdList.append(loadPattern("pattern/pattern_secsignid_listhead.html"));
        
        // The placeholders are replaced before the list items are appended. Item text is therefore
        // never substituted with the page-level map.
        if (responseData.isEmpty()) { // no results -> replace pattern to give feedback or create a new item
            sbcSecSignIdList.append(loadPattern("pattern/pattern_listview_empty.html"));
            StringUtils.replaceTokens(sbcSecSignIdList, insert);
        } else { // get the pattern and load it
            StringUtils.replaceTokens(sbcSecSignIdList, insert);
            List<String> listOfKey = new ArrayList<String>(responseData.keySet());
            final StringBuilder sbcListItem = loadPattern("pattern/pattern_secsignid_listitem.html");
            // add all items
            for (String key : listOfKey) {
                Object secsignid = responseData.get(key);
                // Only HashMap entries are list items. Other entries in results, such as counts
                // and flags, are skipped.
                if (secsignid instanceof HashMap) {
                    Map<String, Object> listItem = (Map<String, Object>) secsignid;
                    String sName = (String) listItem.get("name");
                    Map<String, String> replaceMap = buildTranslationMap(new HashMap<>(), (Map<String, Object>) listItem.get("idprofile"));

                    // The name is URL-encoded so names with spaces or slashes stay a single path
                    // segment.
                    String sDetails = basePath + '/' + StringUtils.urlEncode(sName);
                    replaceMap.put("%details_url%", sDetails);
                    replaceMap.put("%itemresturl%", basePath + '/' + StringUtils.urlEncode(sName));
                    
                    Map<String, Object> status = (Map<String, Object>) listItem.get("status");
                    putStatusFlags(replaceMap, status);
                    
                    // A user counts as shadow if either the status map or the item itself has a
                    // "shadow" entry.
                    replaceMap.put("%shadowuserstatus%", Boolean.toString(status.get("shadow") != null || listItem.get("shadow") != null));

                    StringBuilder resultListbuilder = new StringBuilder(sbcListItem);
                    StringUtils.replaceTokens(resultListbuilder, replaceMap);
                    // The name is replaced after the other placeholders, as its own step.
                    StringUtils.replaceTokens(resultListbuilder, Collections.singletonMap("%secsignid%", sName), true);
                    sbcSecSignIdList.append(resultListbuilder);
                }
            }
        }
        sbcSecSignIdList.append(loadPattern("pattern/pattern_listview_end.html"));
        // Markers are replaced over the whole page last, so they also reach markers inside the
        // list items.
        StringUtils.replaceTokens(sbcSecSignIdList, values, false);

        return sbcSecSignIdList;
    }

    /**
     * Replaces & < > " and ' with entities, and null stays null. For example, a<b & "c" becomes
     * a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String sValue) {
        if (sValue == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(sValue.length());
        for (int i = 0; i < sValue.length(); i++) {
            char c = sValue.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    //</editor-fold>

    //<editor-fold desc="SecSignIdUserService.9">
/**
 * Renders the detail page of one SecSignID user. Each section can be switched off by the tenant's
 * profile config, and the enabled sections are ordered by its index map.
 */



    @Override
    public StringBuilder render() {
        // Without a SecSign ID in the path the request is for the list page.
        if (getPathSegmentCount() == 0) {
            return buildListPage();
        }
        /**
         * load pattern
         */
        StringBuilder o = loadPattern("pattern/pattern_secsignid_details_functions.html").append(loadPattern("pattern/pattern_secsignid_details.html"));

        HashMap<String, String> replacements = new HashMap<>();
        // The delete flags are only collected here. They are merged into the account-state
        // replacements after the status and profile values.
        putSecSignIdDeleteFlags(replacements, userConfig);

        // ----------------
        // get user details
        // ----------------
        List<String> sids = new ArrayList(responseData.keySet());
        // keySet() and values() are views of the same unmodified map, so they iterate in the same
        // order and index 0 of both lists belongs to the same entry. Only that first entry is
        // rendered; any further users in userDetails are ignored.
        List<Object> sidpersonvalues = new ArrayList(responseData.values());

        if (sids.isEmpty()) {
            // With no user, the bare base patterns are returned and none of their placeholders are
            // replaced.
            return o;
        }

        String sid = sids.get(0);
        Object personobj = sidpersonvalues.get(0);

        // A non-map person value also returns the base patterns with their placeholders left as
        // they are.
        if (!(personobj instanceof Map)) {
            return o;
        }
        Map<String, Object> person = (Map<String, Object>) personobj;

        // --------------------------------------------
        // retrieve person attributes for account status
        // --------------------------------------------
        Map<String, Object> secsignid = (Map<String, Object>) person.get("secsignid");
        // A missing secsignid map leaves the shadow map null, and every check below that uses it
        // then yields false.
        Map<String, Object> secshadid = (Map<String, Object>) (secsignid != null ? secsignid.get("shadow") : null);
        Map<String, Object> status = (Map<String, Object>) person.get("status");
        Map<String, Object> idprofile = (Map<String, Object>) person.get("idprofile");
        Map<String, Object> shdwidprofie = (Map<String, Object>) (idprofile != null ? idprofile.get("shadow") : null);

        Map<String, Object> extendeddata = (Map<String, Object>) person.get("extdata");
        Map<String, Object> extguidmap = (Map<String, Object>) person.get("extguidmap");

        // Boolean.TRUE.equals treats a missing or non-Boolean value as false. The same applies to
        // the test-account flag below.
        boolean resetpassword = secshadid != null && Boolean.TRUE.equals(secshadid.get("resetpassword"));
        boolean shadowsecsignid = secshadid != null && Boolean.TRUE.equals(secshadid.get("istestaccount"));

        boolean shadowbboexport = shdwidprofie != null && ActionType.BBS_EXPORT.equals(shdwidprofie.get("shadowactiontype"));

        // ----------------------
        // retrieve person status
        // ----------------------
        Map<String, String> accountstatemap = buildTranslationMap(new HashMap<>(), status);
        // A shadow status is any non-null "shadow" entry, and its statustypeid is then read from
        // that nested map.
        boolean shadowstatus = status != null && status.get("shadow") != null;
        accountstatemap.put("%shadowuserstatus%", Boolean.toString(shadowstatus));
        if (shadowstatus) {
            Map<String, Object> shadow = (Map<String, Object>) status.get("shadow");
            accountstatemap.put("%shadowuserstatustypeid%", String.valueOf(shadow.get("statustypeid")));
        } else {
            // An empty string is put so the placeholder is still replaced when there is no shadow
            // status.
            accountstatemap.put("%shadowuserstatustypeid%", "");
        }

        // -------------------------
        // retrieve account settings
        // -------------------------
        accountstatemap.put("%shadowsecsignid%", Boolean.toString(shadowsecsignid));

        // ------------
        // shadow modus
        // ------------
        buildTranslationMap(accountstatemap, idprofile);


        // This putAll runs after the status and idprofile values were added, so on a key clash the
        // delete flags from userConfig overwrite them.
        accountstatemap.putAll(replacements);

        // --------------------------------
        // check if account is from foreign
        // --------------------------------
        accountstatemap.put("%isFromExternalSource%", ((Boolean) person.get("isFromExternalSource")).toString());
        // The header names the shown SecSign ID, also when only some sections are asked for.
        accountstatemap.put("%secsignid%", sid);

        // The profile config is fetched once per instance for the current tenant. Later renders on
        // the same instance reuse it.
        if (idProfileConf == null) {
            idProfileConf = ServiceLocator.getInstance().getIdProfileConfigService().fetchConfig(getOrgId());
        }

        // ---------------
        // retrieve idprofile
        // ---------------
        StringBuilder pid = null;
        // Every disabled or absent section becomes an empty builder rather than null, so its key
        // in detailsMap still resolves and appends nothing.
        if (!idProfileConf.getShowProfileData()) {
            pid = new StringBuilder();
        } else {
            if (idprofile != null) {
                Map<String, String> p = buildTranslationMap(new HashMap<>(), idprofile);

                // emailverified
                Boolean emailverified = (Boolean) idprofile.get("emailverified");
                p.put("%emailverified%", Boolean.toString(Boolean.TRUE.equals(emailverified)));

                // ----------------------
                // check for shadowmodus
                // ----------------------
                boolean shadowmodus = idprofile.get("shadow") != null;
                p.put("%shadowprofile%", Boolean.toString(shadowmodus));

                // --------------------------------
                // create pattern visibility select
                // --------------------------------
                HashMap<String, String> pIdProfileVisibilityReplace = new HashMap<>();
                pIdProfileVisibilityReplace.put("%visibilitypattern%", loadPattern("pattern/pattern_visibility_select.html").toString());

                // Only extpersonid and extcustomerid are taken from the extended data for the
                // profile section.
                p.putAll(selectReplacements(extendeddata, new String[]{"extpersonid", "extcustomerid"}));

                pid = loadPattern("pattern/pattern_details_idprofile_dialog.html");
                pid.append(loadPattern("pattern/pattern_details_idprofile_item.html"));
                // Profile values go in first. The visibility select is inserted afterwards through
                // %visibilitypattern%.
                StringUtils.replaceEverywhere(pid, p, true);
                StringUtils.replaceEverywhere(pid, pIdProfileVisibilityReplace, false);


            } else {
                pid = new StringBuilder();
            }
        }

        // ------------
        // retrieve person
        // ------------
        StringBuilder pp = null;
        if (!idProfileConf.getShowPersonData()) {
            pp = new StringBuilder();
        } else {
            // The personal data lies in a nested "person" map inside the user entry.
            Map<String, Object> person2 = (Map<String, Object>) person.get("person");
            if (person2 != null) {
                // pers. data
                pp = renderPerson(person2, true, ContactType.PERSON);

            } else {
                pp = new StringBuilder();
            }
        }

        // ------------
        // retrieve devices
        // ------------
        StringBuilder pd = null;
        if (!idProfileConf.getShowDevices()) {
            pd = new StringBuilder();
        } else {
            Map<String, Object> devices = (Map<String, Object>) person.get("devices");
            if (devices != null) {

                pd = renderDevices(devices);

                Map<String, String> deviceMap = new HashMap<>();
                deviceMap.put("%block-mob-device-value%", Boolean.toString(blockMobileDevice));
                deviceMap.put("%unblock-mob-device-value%", Boolean.toString(canUnblockDevices));
                // The device flags are rendered as "true" or "false" after the device rows were
                // built.
                StringUtils.replaceEverywhere(pd, deviceMap);


            } else {
                pd = new StringBuilder();
            }
        }

        // ------------
        // user contingent ?
        // ------------
        StringBuilder pc = null;
        // The user-contingent section depends on userConfig, not on the profile config.
        if (!userConfig.getEnableUserContngnt()) {
            pc = new StringBuilder();
        } else {
            Map<String, Object> usercontingent = (Map<String, Object>) person.get("usercontingent");
            if (usercontingent != null) {
                pc = renderUserContingent(usercontingent);
            } else {
                pc = new StringBuilder();
            }
        }

        // ------------
        // payment info
        // ------------
        StringBuilder ppay = null;
        Map<String, Object> paymentInf = (Map<String, Object>) person.get("paymentinf");
        // Payment info depends on the user-contingent switch as well as on paymentinf being
        // present. Disabling contingents therefore hides it too.
        if (!userConfig.getEnableUserContngnt() || paymentInf == null) {
            ppay = new StringBuilder();
        } else {
            ppay = loadPattern("pattern/pattern_details_paymentuserinfo.html");
            Map<String, String> paymentMap = new HashMap<>();

            String stripecustomerid = (String) paymentInf.get("stripecustomerid");
            paymentMap.put("%stripecustomerid%", stripecustomerid);

            Long cntngntusertypeid = (Long) paymentInf.get("cntngntusertypeid");
            Map<Long, String> usertypeidtotitlemap = (Map<Long, String>) paymentInf.get("usertypeidtotitlemap");
            // The leading empty option is preselected only when no contingent user type is stored.
            // For example, with id 2 and the map {1:"A", 2:"B"}, the output is an empty option,
            // then "A", then "B" marked selected. Options follow the map's iteration order, and
            // usertypeidtotitlemap must be present whenever paymentinf is.
            boolean selectedusertype = cntngntusertypeid == null;
            String ctermselect = "<option value=\"\" " + (selectedusertype ? "selected" : "") + "></option>";
            for (Long usertypeid : usertypeidtotitlemap.keySet()) {
                selectedusertype = usertypeid.equals(cntngntusertypeid);
                ctermselect += "<option value=\"" + usertypeid + "\" " + (selectedusertype ? "selected" : "") + ">" + usertypeidtotitlemap.get(usertypeid) + "</option>";
            }

            paymentMap.put("%cntngntusertypeid%", ctermselect);

            // The access-rights confirmation is shown only while the tenant is not in the tenant
            // cache.
            paymentMap.put("%showaccessrightsconfirmation%", Boolean.toString(!OrgManager.isTenantCached(getOrgId())));

            StringUtils.replaceEverywhere(ppay, paymentMap, false);
        }

        // -----------
        // account statistic
        // -----------
        StringBuilder acstats = null;
        if (!idProfileConf.getShowHistory()) {
            acstats = new StringBuilder();
        } else {
            Map<String, Object> statistics = (Map<String, Object>) person.get("statistics");
            if (statistics != null) {
                acstats = loadPattern("pattern/pattern_details_statistics_history.html");
                acstats.append(loadPattern("pattern/pattern_details_statistics_item.html"));
                // secsignid values are substituted first. Statistics values merged with status
                // values then fill the remaining placeholders.
                Map<String, String> ss = buildTranslationMap(new HashMap<>(), secsignid);

                StringUtils.replaceEverywhere(acstats, ss, true);
                // merge statuses
                Map<String, String> sss = buildTranslationMap(new HashMap<>(), statistics);
                buildTranslationMap(sss, status);

                StringUtils.replaceEverywhere(acstats, sss);

            } else {
                acstats = new StringBuilder();
            }
        }

        // -----------
        // user restore
        // -----------
        StringBuilder userres = null;
        if (!idProfileConf.getShowRestoration()) {
            userres = new StringBuilder();
        } else {
            Map<String, Object> restoration = (Map<String, Object>) person.get("restoration");
            if (restoration != null) {
                userres = loadPattern("pattern/pattern_details_restoration_item.html");
                Map<String, String> sr = buildTranslationMap(new HashMap<>(), restoration);
                buildTranslationMap(sr, secsignid);
                buildTranslationMap(sr, idprofile);
                StringUtils.replaceEverywhere(userres, sr, true);
            } else {
                userres = new StringBuilder();
            }
        }

        // ---------------
        // password change
        // ---------------
        boolean admin = session.getAdminGroup() != null || session.isSystemAdmin();
        StringBuilder passwt = null;
        // The password section needs the config switch and the "password" feature. Beyond that, a
        // non-admin always gets it, while an admin (admin group or system admin) gets it only when
        // adminPasswordChange is set.
        if (idProfileConf.getShowPassword() && isFeatureEnabled("password") && (!admin || adminPasswordChange)) {
            passwt = loadPattern("pattern/pattern_details_password_item.html");
            Map<String, String> pw = new HashMap<>();

            pw.put("%shadowpassword%", Boolean.toString(resetpassword));
            pw.put("%shadowbbsexport%", Boolean.toString(shadowbboexport));

            // -----------
            // bbs
            // -----------
            Map<String, Object> bbs = (Map<String, Object>) person.get("bbs");
            buildTranslationMap(pw, bbs);

            Map<String, Object> password = (Map<String, Object>) person.get("password");
            buildTranslationMap(pw, password);

            Map<String, String> pwr = buildTranslationMap(new HashMap<>(), secsignid);
            buildTranslationMap(pwr, idprofile);
            if (secsignid != null) {
                // useridid identifies the shown user and is compared against the logged-in user's
                // id.
                Long useridid = (Long) secsignid.get("useridid");
                Long loggedInUserId = session.getUserId().getId();
                // The notice is true only when admin password change is enabled and the viewer is
                // not the shown user. A missing useridid never equals the viewer's id, so in that
                // case the notice is true. session.getUserId().getId() must be non-null here.
                Map<String, Object> admpwdchange = Collections.singletonMap("admin-notice-for-pwdchange", adminPasswordChange && !loggedInUserId.equals(useridid));
                buildTranslationMap(pw, admpwdchange);
            }


            StringUtils.replaceEverywhere(passwt, pwr, true);
            StringUtils.replaceEverywhere(passwt, pw);
        } else {
            passwt = new StringBuilder();
        }

        // ------------
        // totp
        // ------------
        StringBuilder totp = null;
        if (!idProfileConf.getShowTOTPInDetails()) {
            totp = new StringBuilder();
        } else {


            Map<String, Object> totpobj = (Map<String, Object>) person.get("totp");
            if (totpobj != null) {
                totp = loadPattern("pattern/pattern_details_totp_item.html");
                Map<String, String> totpmap = buildTranslationMap(new HashMap<>(), totpobj);
                StringUtils.replaceEverywhere(totp, totpmap);
                // addReplacements returns totpmap extended by the secsignid values. The second
                // pass uses that combined map after the plain TOTP values were already
                // substituted.
                Map<String, String> totpsid = buildTranslationMap(totpmap, secsignid);
                StringUtils.replaceEverywhere(totp, totpsid, true);
            } else {
                totp = new StringBuilder();
            }
        }

        // ------------
        // fido
        // ------------
        StringBuilder fido = null;
        // FIDO, smartcard, signature images and timestamp quota each need both the profile-config
        // switch and the matching feature. Otherwise they render as empty.
        if (!idProfileConf.getShowFidoInDetails()) {
            fido = new StringBuilder();
        } else if (isFeatureEnabled("fido")) {
            fido = loadPattern("pattern/pattern_details_fido_item.html");
            // Only the user's id key is substituted into this item.
            Map<String, String> fidomap = Collections.singletonMap("%secsignid%", sid);

            StringUtils.replaceEverywhere(fido, fidomap, true);

        } else {
            fido = new StringBuilder();
        }

        // ------------
        // smartcard
        // ------------
        StringBuilder smartcard = null;
        if (!idProfileConf.getShowSmartcard()) {
            smartcard = new StringBuilder();
        } else if (isFeatureEnabled("smartcard")) {
            smartcard = loadPattern("pattern/pattern_details_smartcard_item.html");
            Map<String, String> scmap = Collections.singletonMap("%secsignid%", sid);

            StringUtils.replaceEverywhere(smartcard, scmap, true);

        } else {
            smartcard = new StringBuilder();
        }


        // ------------
        // imagenotations
        // ------------
        StringBuilder sigannotimages = null;
        if (!idProfileConf.getShowSigImages()) {
            sigannotimages = new StringBuilder();
        } else if (isFeatureEnabled("sigimages")) {
            sigannotimages = loadPattern("pattern/pattern_details_sig_annot_images_item.html");
        } else {
            sigannotimages = new StringBuilder();
        }


        // ------------
        // timestamp quota
        // ------------
        StringBuilder tspquota = null;
        if (!idProfileConf.getShowTSPQuota()) {
            tspquota = new StringBuilder();
        } else if (isFeatureEnabled("timestampquota")) {
            tspquota = loadPattern("pattern/pattern_details_timestampquota_item.html");
            Map<String, String> tspquotaparam = Collections.singletonMap("%secsignid%", sid);

            StringUtils.replaceEverywhere(tspquota, tspquotaparam, true);

        } else {
            tspquota = new StringBuilder();
        }


        // ------------
        // retrieve extended person data
        // ------------
        StringBuilder epd = null;
        if (!idProfileConf.getShowExtPersonData()) {
            epd = new StringBuilder();
        } else {
            if (extendeddata != null) {

                epd = loadPattern("pattern/pattern_details_externguid_item.html");
                // The fields taken from extended data are exactly the keys of extPersonDataFields.
                Map<String, String> epersondata = selectReplacements(extendeddata, extPersonDataFields.keySet().toArray(new String[0]));

                StringUtils.replaceEverywhere(epd, epersondata);

                Map<String, String> extguids = selectReplacements(extguidmap, new String[]{"extguids"});

                StringUtils.replaceEverywhere(epd, extguids, false);

            } else {
                epd = new StringBuilder();
            }
        }

        // ------------
        // retrieve extended global data
        // ------------
        StringBuilder egd = null;
        if (!idProfileConf.getShowExtendedData()) {
            egd = new StringBuilder();
        } else {
            if (extendeddata != null) {
                // Global extended data is the nested "extpersondata" map inside extdata, not
                // extdata itself.
                egd = renderExtendedData((Map<String, Object>) extendeddata.get("extpersondata"));
            } else {
                egd = new StringBuilder();
            }
        }

        // ------------
        // retrieve accounts, which have full access on this TF
        // ------------
        StringBuilder ral = null;
        if (!idProfileConf.getShowRemSigAccnts()) {
            ral = new StringBuilder();
        } else {
            Map<String, Object> remsigaccounts = (Map<String, Object>) person.get("remsigaccounts");
            if (remsigaccounts != null) {
                ral = renderRemSigAccounts(remsigaccounts);
                Map<String, String> secsignidmap = buildTranslationMap(new HashMap<>(), secsignid);
                StringUtils.replaceEverywhere(ral, secsignidmap, true);
            } else {
                ral = new StringBuilder();
            }

        }

        // ----------------
        // retrieve usergroups
        // ----------------
        StringBuilder pg = null;
        if (!idProfileConf.getShowUserGroups()) {
            pg = new StringBuilder();
        } else {

            Map<String, Object> groups = (Map<String, Object>) person.get("groups");
            if (groups != null) {
                // Group rendering is delegated entirely to the shared renderer.
                pg = PatternRenderer.buildUserGroupsList(this, groups);

            } else {
                pg = new StringBuilder();
            }
        }

        // ----------------
        // retrieve userstatusbar config
        // ----------------
        StringBuilder pstb = null;
        if (!idProfileConf.getShowUserStatusBar()) {
            pstb = new StringBuilder();
        } else {
            pstb = loadPattern("pattern/pattern_details_userstatusbar_item.html");
        }


        // ----------------
        // retrieve user status config
        // ----------------
        StringBuilder pst = null;
        if (!idProfileConf.getShowUserStatus()) {
            pst = new StringBuilder();
        } else {
            if (status != null) {
                // secsignid values are substituted into the rendered status after the status
                // itself is rendered.
                pst = renderUserStatus(status);
                Map<String, String> secsignidmap = buildTranslationMap(new HashMap<>(), secsignid);
                StringUtils.replaceEverywhere(pst, secsignidmap, true);
            } else {
                pst = new StringBuilder();
            }
        }

        // ----------------
        // retrieve user certificates
        // ----------------
        StringBuilder certs = null;
        if (!idProfileConf.getShowCertificates()) {
            certs = new StringBuilder();
        } else {

            // When enabled, certificates are rendered even if one or both certificate maps are
            // absent from person.
            certs = PatternRenderer.buildCertList(this,
                    (Map<String, Object>) person.get("softkeycertificates"),
                    (Map<String, Object>) person.get("smartcardcertificates"));

        }

        // ------------
        // retrieve dltGracePeriod info
        // ------------
        StringBuilder dltinfo = null;
        if (!idProfileConf.getShowDltGracePerio()) {
            dltinfo = new StringBuilder();
        } else {
            Map<String, Object> dltGracePeriod = (Map<String, Object>) person.get("dltgraceperiod");
            if (dltGracePeriod != null) {
                dltinfo = loadPattern("pattern/pattern_details_dltgraceperiod_item.html");

                Map<String, String> dltInfoMap = buildTranslationMap(new HashMap<>(), dltGracePeriod);

                // A grace period is shown as shadowed whenever it carries a non-null "shadow"
                // entry.
                boolean shadow = dltGracePeriod.get("shadow") != null;
                dltInfoMap.put("%shadowdltgraceperiod%", Boolean.toString(shadow));

                StringUtils.replaceEverywhere(dltinfo, dltInfoMap);

                Map<String, String> secsignidmap = buildTranslationMap(new HashMap<>(), secsignid);
                StringUtils.replaceEverywhere(dltinfo, secsignidmap, true);

            } else {
                dltinfo = new StringBuilder();
            }
        }

        //put them in a map
        Map<String, StringBuilder> detailsMap = new HashMap<>();
        detailsMap.put("profiledata", pid);
        detailsMap.put("persondata", pp);
        detailsMap.put("devices", pd);
        detailsMap.put("usercontingent", pc);
        detailsMap.put("paymentinf", ppay);
        detailsMap.put("restoration", userres);
        detailsMap.put("password", passwt);
        detailsMap.put("totpindetails", totp);
        detailsMap.put("fidoindetails", fido);
        detailsMap.put("smartcard", smartcard);
        detailsMap.put("tspquota", tspquota);
        detailsMap.put("extpersondata", epd);
        detailsMap.put("extendeddata", egd);
        detailsMap.put("remsigaccnts", ral);
        detailsMap.put("history", acstats);
        detailsMap.put("userstatus", pst);
        detailsMap.put("userstatusbar", pstb);
        detailsMap.put("usergroups", pg);
        detailsMap.put("certificates", certs);
        detailsMap.put("sigimages", sigannotimages);
        detailsMap.put("dltgraceperio", dltinfo);
        //append them to the pattern page
        sectionOrder(idProfileConf.getIndexMap(), detailsMap.keySet())
                .entrySet()
                .stream()
                .sorted(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .forEach(key -> {
                    if (detailsMap.get(key) != null) {
                        o.append(detailsMap.get(key));
                    } else {
                        Logger.debug("Did not find a rendered item for '" + key + "'.");
                    }
                });


        // ---------------
        // create the profile
        // ---------------

        StringUtils.replaceEverywhere(o, accountstatemap, true);

        // ---------------
        // get developer settings
        // ---------------
        RequestContext requestContext = RequestContext.getCurrent();
        // The null is cast to Map to select that overload. The result is then filled with the
        // developer placeholders.
        Map<String, String> developersettings = buildTranslationMap(new HashMap<>(), (Map<String, Object>) null);
        ServerSettings serverSettings = requestContext.getServerSettings();
        if (serverSettings.getPmpUrl() != null) {
            developersettings.put("%pmpurl%", serverSettings.getPmpUrl());
        } else {
            // This fixed URL is used when the server settings define no PMP URL.
            developersettings.put("%pmpurl%", "http://pmp.example/");
        }

        // The external CAS system value is taken from the server settings as is.
        developersettings.put("%extcassystem%", requestContext.getServerSettings().getExtCasSystem());

        // A user counts as internal exactly when extdata carries an employee number.
        developersettings.put("%internuser%", Boolean.toString(extendeddata != null && extendeddata.get("extemployeeno") != null));

        StringUtils.replaceEverywhere(o, developersettings, false);

        return o;
    }


    /**
     * Wraps the extended-data rows between the list start and end patterns.
     */
    /** The placeholders ("%key%" to text) of only the given keys of the data; absent keys give "". */
    private static Map<String, String> selectReplacements(@Nullable Map<String, Object> data, String[] keys) {
        Map<String, String> tokens = new HashMap<>();
        for (String key : keys) {
            Object value = data != null ? data.get(key) : null;
            tokens.put("%" + key + "%", value == null ? "" : value.toString());
        }
        return tokens;
    }

    private final StringBuilder renderExtendedData(Map<String, Object> extendeddata) {
        StringBuilder sb = loadPattern("pattern/pattern_details_extdata_list.html");
        sb.append(renderList(extendeddata, "extdata", false));
        sb.append(loadPattern("pattern/pattern_details_extdata_list_end.html"));
        return sb;
    }

    private final StringBuilder renderRemSigAccounts(Map<String, Object> remsigaccounts) {
        // The session user gets a tile list, or the "no accounts" text when the map is empty.
        // Everyone else gets a row list between the list start and end patterns.
        if (isSessionUser()) {
            StringBuilder sb = loadPattern("pattern/pattern_remsigaccounts_profile_tile_list.html");
            String renderedString = remsigaccounts != null && !remsigaccounts.isEmpty() ?
                    PatternRenderer.buildItemsFromTemplate(this, remsigaccounts, "pattern/pattern_remsigaccounts_profile_tile.html").toString()
                    :
                    localize("70004906");//no remsig accounts assigned

            return StringUtils.replaceEverywhere(sb, Collections.singletonMap("%remote-sig-account-list%", renderedString), false);
        } else {
            StringBuilder sb = loadPattern("pattern/pattern_details_remsigaccounts_list.html");
            sb.append(renderList(remsigaccounts, "remsigaccounts_profile", false));
            sb.append(loadPattern("pattern/pattern_details_remsigaccounts_list_end.html"));
            return sb;
        }
    }

    /**
     * Wraps the device rows between the list start and end patterns.
     */
    private final StringBuilder renderDevices(Map<String, Object> md) {
        StringBuilder sb = loadPattern("pattern/pattern_details_devices_list.html");
        sb.append(renderList(md, "devices", false));
        sb.append(loadPattern("pattern/pattern_details_devices_list_end.html"));
        return sb;
    }

    /**
     * Fills two placeholders. %adminofcontingent% comes from owncontingent. %userofcontingent%
     * comes from othercontingent, else invitationpending, else nocontingentassigned, checked in
     * that order. Each placeholder is set to an empty string when its source is absent, so it
     * never stays in the output.
     */
    private final StringBuilder renderUserContingent(Map<String, Object> md) {
        final StringBuilder usercontingentBuilder = loadPattern("pattern/pattern_details_usercontingent_item.html");
        HashMap<String, String> usercontingentReplacements = new HashMap<>();
        if (md.containsKey("owncontingent")) {
            final StringBuilder adminContingent = loadPattern("pattern/pattern_details_usercontingent_admin.html");
            Map<String, Object> ocmap = (Map<String, Object>) md.get("owncontingent");
            StringBuilder packagesbuilder = renderContingentPackages((List<Map<String, Object>>) ocmap.get("packages"));
            HashMap<String, String> replacement = new HashMap<>();

            replacement.put("%usercontingentpath%", (String) ocmap.get("path"));
            replacement.put("%usercontingentmanager%", (String) ocmap.get("usercontingentmanager"));
            replacement.put("%user-contingent-packages%", packagesbuilder.toString());

            StringUtils.replaceEverywhere(adminContingent, replacement, false);

            usercontingentReplacements.put("%adminofcontingent%", adminContingent.toString());
        } else {
            usercontingentReplacements.put("%adminofcontingent%", "");
        }

        if (md.containsKey("othercontingent")) {
            final StringBuilder userContingentBuilder = loadPattern("pattern/pattern_details_usercontingent_invited.html");
            Map<String, Object> ocmap = (Map<String, Object>) md.get("othercontingent");
            StringBuilder packagesbuilder = renderContingentPackages((List<Map<String, Object>>) ocmap.get("packages"));
            HashMap<String, String> replacement = new HashMap<>();

            replacement.put("%usercontingentpath%", (String) ocmap.get("path"));
            replacement.put("%usercontingentmanager%", (String) ocmap.get("usercontingentmanager"));
            replacement.put("%user-contingent-packages%", packagesbuilder.toString());

            StringUtils.replaceEverywhere(userContingentBuilder, replacement, false);

            usercontingentReplacements.put("%userofcontingent%", userContingentBuilder.toString());
        } else {
            // A pending invitation is only considered when the user belongs to no other
            // contingent.
            if (md.containsKey("invitationpending")) {
                final StringBuilder userOfContingentBuilder = loadPattern("pattern/pattern_details_usercontingent_notconfirmed_item.html");
                Map<String, Object> ocmap = (Map<String, Object>) md.get("invitationpending");

                HashMap<String, String> replacement = new HashMap<>();

                replacement.put("%usercontingentpath%", (String) ocmap.get("path"));
                // The manager name is inserted at the format specifier of the localized text.
                replacement.put("%usercontingentmanager%", String.format(localize("71000431") , (String) ocmap.get("usercontingentmanager")));

                StringUtils.replaceEverywhere(userOfContingentBuilder, replacement, true);

                usercontingentReplacements.put("%userofcontingent%", userOfContingentBuilder.toString());
            } else if (md.containsKey("nocontingentassigned"))  {
                final StringBuilder userOfContingentBuilder = loadPattern("pattern/pattern_details_usercontingent_notassigned_item.html");
                Map<String, Object> ocmap = (Map<String, Object>) md.get("nocontingentassigned");

                HashMap<String, String> replacement = new HashMap<>();

                replacement.put("%usercontingentpath%", (String) ocmap.get("path"));
                replacement.put("%usercontingentmanager%", String.format(localize("71000432") , (String) ocmap.get("usercontingentmanager")));
                // The visibility placeholder is only filled for the not-assigned case.
                replacement.put("%visibility%", (String) ocmap.get("visibility"));

                StringUtils.replaceEverywhere(userOfContingentBuilder, replacement, true);

                usercontingentReplacements.put("%userofcontingent%", userOfContingentBuilder.toString());
            } else {
                usercontingentReplacements.put("%userofcontingent%", "");
            }
        }

        StringUtils.replaceEverywhere(usercontingentBuilder, usercontingentReplacements, false);

        return usercontingentBuilder;
    }

    @NotNull
    private final StringBuilder renderContingentPackages(@NotNull List<Map<String, Object>> cpackages) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Map<String, Object> cpackage : cpackages) {
            final StringBuilder packageBuilder = loadPattern("pattern/pattern_user_contingent_package_details.html");
            Map<String, String> replacementMap = new HashMap<>();
            replacementMap.put("%simpleSig%", (String) cpackage.get("simpleSig"));
            replacementMap.put("%advancedSig%", (String) cpackage.get("advancedSig"));
            replacementMap.put("%advancedSealUi%", (String) cpackage.get("advancedSealUi"));
            replacementMap.put("%advancedSealApi%", (String) cpackage.get("advancedSealApi"));
            replacementMap.put("%qualifiedSealIdUi%", (String) cpackage.get("qualifiedSealIdUi"));
            replacementMap.put("%qualifiedSealIdApi%", (String) cpackage.get("qualifiedSealIdApi"));
            replacementMap.put("%qualifiedSig%", (String) cpackage.get("qualifiedSig"));
            replacementMap.put("%qualifiedSealUi%", (String) cpackage.get("qualifiedSealUi"));
            replacementMap.put("%qualifiedSealApi%", (String) cpackage.get("qualifiedSealApi"));
            // Remote-signature counts are copied like the local ones, as strings.
            replacementMap.put("%simpleRmtSig%", (String) cpackage.get("simpleRmtSig"));
            replacementMap.put("%advancedRmtSig%", (String) cpackage.get("advancedRmtSig"));
            replacementMap.put("%qualifiedRmtSig%", (String) cpackage.get("qualifiedRmtSig"));
            replacementMap.put("%qualifiedRmtSeal%", (String) cpackage.get("qualifiedRmtSeal"));
            replacementMap.put("%identification%", (String) cpackage.get("identification"));
            replacementMap.put("%sms%", (String) cpackage.get("sms"));
            replacementMap.put("%name%", (String) cpackage.get("name"));
            replacementMap.put("%notValidAfter%", (String) cpackage.get("notValidAfter"));
            replacementMap.put("%notValidBefore%", (String) cpackage.get("notValidBefore"));
            replacementMap.put("%type%", (String) cpackage.get("type"));
            replacementMap.put("%deactivated%", (String) cpackage.get("deactivated"));
            StringUtils.replaceEverywhere(packageBuilder, replacementMap, true);
            stringBuilder.append(packageBuilder);
        }
        return stringBuilder;
    }

    /**
     * Returns the ids of the dashboard login methods allowed for the login. A null login gives an
     * empty array. A lookup failure is logged and also yields an empty array rather than
     * propagating.
     */
    private final Integer[] allowedLoginMethods(String login, RequestContext rc, Connection con) {
        Logger.debug("Login: looking up the allowed login methods for: " + login);
        List<Integer> allowedLoginMethods = new ArrayList<>();
        try {
            if (login != null) {
                List<GrpLoginMethod> loginMethods = LoginMethodService.getLoginMethods("DASHBOARD", login, null, session, getOrgId(), con);
                for (GrpLoginMethod loginMethod : loginMethods) {
                    allowedLoginMethods.add(loginMethod.getLoginTypeId().intValue());
                }
            }
        } catch (ServiceException | SQLException e) {
            Logger.error(e, "Failed to get login methods for the user '" + login + "'");
        }

        // The list holds only successfully read method ids, in the order returned by the lookup.
        return allowedLoginMethods.toArray(new Integer[0]);
    }

    /**
     * Does nothing when either argument is null. Otherwise every userConfig getter used here must
     * return a non-null value, since toString is called on each.
     */
    private static void putSecSignIdDeleteFlags(Map<String, String> hashMap, UserConfig userConfig) {
        if (userConfig == null || hashMap == null) {
            return;
        }
        hashMap.put("%secsigniddeltype%", userConfig.getSecSignIdDelTypeId().toString());
        hashMap.put("%secsigniddelcerts%", userConfig.getDelBlckSecSCerts().toString());
        hashMap.put("%secsigniddeldelpass%", userConfig.getDelBlckSecSDelPass().toString());
        hashMap.put("%secsigniddeldisrest%", userConfig.getDelBlckSecSDisRest().toString());
        hashMap.put("%secsigniddelfidocrd%", userConfig.getDelBlckSecSFidoCrd().toString());
        hashMap.put("%secsigniddelsmartcard%", userConfig.getDelBlckSecSSmartCd().toString());
        hashMap.put("%secsigniddelhistory%", userConfig.getDelBlckSecSHistory().toString());
        hashMap.put("%secsigniddelmobdevs%", userConfig.getDelBlckSecSMobDevs().toString());
        hashMap.put("%secsigniddelplugreg%", userConfig.getDelBlckSecSPlugReg().toString());
        hashMap.put("%secsigniddelprofile%", userConfig.getDelBlckSecSProfile().toString());
        hashMap.put("%secsigniddelremsiga%", userConfig.getDelBlckSecSRemSigA().toString());
        hashMap.put("%secsigniddelremusgr%", userConfig.getDelBlckSecSRemUsGr().toString());
        hashMap.put("%secsigniddelrestotp%", userConfig.getDelBlckSecSResTOTP().toString());
        hashMap.put("%secsigniddelsoftkey%", userConfig.getDelBlckSecSSoftkey().toString());
        hashMap.put("%secsigniddelwrkflow%", userConfig.getDelBlckSecSWrkflow().toString());
    }


	//<editor-fold desc="Helpers of the user details">

	/** Puts the flags of the user's status into the list item's placeholders: its type and whether it is active, locked or to be activated. */
	private static void putStatusFlags(Map<String, String> replacements, @Nullable Map<String, Object> status) {
		Object type = status == null ? null : status.get("userstatustypeid");
		int typeId = type instanceof Number ? ((Number) type).intValue() : 0;
		replacements.put("%statustypeid%", String.valueOf(typeId));
		replacements.put("%userstatus%", status == null || status.get("userstatus") == null ? "" : status.get("userstatus").toString());
		replacements.put("%active%", Boolean.toString(typeId == 1));
		replacements.put("%locked%", Boolean.toString(typeId == 2 || typeId == 3));
		replacements.put("%tobeactivated%", Boolean.toString(typeId == 6));
	}

	/** The user status section of the details page. */
	private StringBuilder renderUserStatus(Map<String, Object> status) {
		StringBuilder sb = loadPattern("pattern/pattern_details_userstatus_item.html");
		Map<String, String> replacements = buildTranslationMap(new HashMap<>(), status);
		putStatusFlags(replacements, status);
		return StringUtils.replaceEverywhere(sb, replacements, true);
	}

	/**
	 * The person section of the details page: the person's data and, with {@code withContacts},
	 * its contacts of the type as a list.
	 */
	@SuppressWarnings("unchecked")
	private StringBuilder renderPerson(Map<String, Object> person, boolean withContacts, Integer contactType) {
		StringBuilder sb = loadPattern("pattern/pattern_details_person_item.html");
		StringUtils.replaceEverywhere(sb, buildTranslationMap(new HashMap<>(), person), true);
		if (withContacts && person.get("contacts") instanceof Map) {
			Map<String, Object> contacts = new LinkedHashMap<>();
			((Map<String, Object>) person.get("contacts")).forEach((id, contact) -> {
				if (contact instanceof Map && Objects.equals(((Map<String, Object>) contact).get("type"), contactType)) {
					contacts.put(id, contact);
				}
			});
			sb.append(renderList(contacts, "contact", false));
		}
		return sb;
	}

	/**
	 * The order of the detail sections: the configured index map (a JSON object of section name to
	 * position), the sections it leaves out after them in their own order.
	 */
	private static Map<String, Integer> sectionOrder(@Nullable String indexMap, Collection<String> sections) {
		Map<String, Integer> order = new LinkedHashMap<>();
		Object parsed = StringUtils.isBlank(indexMap) ? null : JsonUtil.parse(indexMap);
		if (parsed instanceof Map) {
			((Map<?, ?>) parsed).forEach((key, value) -> {
				if (value instanceof Number) {
					order.put(String.valueOf(key), ((Number) value).intValue());
				}
			});
		}
		int next = order.values().stream().mapToInt(Integer::intValue).max().orElse(0);
		for (String section : sections) {
			if (!order.containsKey(section)) {
				order.put(section, ++next);
			}
		}
		return order;
	}

	/** The external data fields of the user details, each with the id of its person data type. */
	private static final Map<String, Integer> extPersonDataFields = Map.of("extusername", 12, "extpersonid", 14, "extcustomerid", 15,
			"exteppnshibboleth", 16, "extemployeeno", 17);

	/** Adds a warning to the answer (under "warnings") and to the log. */
	@SuppressWarnings("unchecked")
	private void addWarning(String warning) {
		Logger.warn(warning);
		((List<String>) responseData.computeIfAbsent("warnings", k -> new ArrayList<String>())).add(warning);
	}

	/** A user name for the e-mail address in the organisation: the address itself, or with "-2", "-3", … appended while that is taken. */
	private String generateUserName(String email, Long orgId, Connection connection) throws SQLException {
		SecSignIdLookup lookup = new SecSignIdLookup(RequestContext.getCurrent(), getDatabase());
		String name = email;
		for (int i = 2; lookup.findByName(name, orgId, connection) != null; i++) {
			name = email + "-" + i;
		}
		return name;
	}

	/** Makes the administrator created with a mailed password choose an own password at the first login. */
	private void applyCreationFlags(SecSignID secSignId, Connection connection) throws WorkflowException {
		SecSignID values = new SecSignID();
		values.setResetPassword(Boolean.TRUE);
		SecSignID filter = new SecSignID();
		filter.setId(secSignId.getId());
		try {
			new SecSignIdLookup(RequestContext.getCurrent(), getDatabase()).update(values, filter, connection);
		} catch (SQLException | ServiceException | ValidationException e) {
			throw newException("Cannot mark the password of '" + secSignId.getSecSignId() + "' for change", e);
		}
	}

	/** The number of SecSign IDs (each holding a soft key) in all organisations. */
	private long countAllSecSignIds(Connection connection) {
		try {
			return new SecSignIdLookup(RequestContext.getCurrent(), getDatabase()).count(new SecSignID(), connection);
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot count the SecSign IDs: " + e.getMessage(), e);
		}
	}

	/** The number of users in the SysAdmin groups of all organisations. */
	private long countAdminUsers(Connection connection) throws SQLException {
		UserGroup filter = new UserGroup();
		filter.setName("SysAdmin");
		Set<Long> admins = new HashSet<>();
		UserGroupMemberDao members = new UserGroupMemberDao(RequestContext.getCurrent(), getDatabase());
		for (UserGroup group : new UserGroupDao(RequestContext.getCurrent(), getDatabase()).findByExample(filter, connection)) {
			admins.addAll(members.findMemberIds(group.getId(), connection));
		}
		return admins.size();
	}

	/**
	 * A QR code (PNG as data URL, under "qrcode") for creating a SecSign ID with the app: it
	 * carries the dashboard login URL of the organisation with the e-mail address and whether the
	 * address is to be verified.
	 */
	private Map<String, Object> buildAppCreationQrCode(String emailAddress, @Nullable String verifyEmail, Long orgId, RequestContext context,
			Connection connection) throws WorkflowException {
		String url = UrlBuilder.forOrg(orgId).withBaseUrl(getBaseUrl()).appendPath("/rest/login/v1/DashboardLogin").addParameter("create", "app")
				.addParameter("email", emailAddress).addParameter("verifyemail", Boolean.toString(Boolean.parseBoolean(verifyEmail))).build();
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		try {
			javax.imageio.ImageIO.write(QrCodeGenerator.generate(url), "png", png);
		} catch (java.io.IOException e) {
			throw newException("Cannot create the QR code", e);
		}
		Map<String, Object> result = new HashMap<>();
		result.put("email", emailAddress);
		result.put("url", url);
		result.put("qrcode", "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(png.toByteArray()));
		return result;
	}

	/** Clears both BBS export dates of the user's profile, so the user is exported again. */
	private void resetBbsExportData(SecSignID secSignId, @Nullable Long modifiedBy, RequestContext context, Connection connection) throws WorkflowException {
		IdProfile values = new IdProfile();
		values.setNullColumns("bbsExportDate1", "bbsExportDate2");
		IdProfile filter = new IdProfile();
		filter.setUserIdId(secSignId.getUserIdId());
		try {
			new IdProfileUpdater(context, getDatabase()).update(values, filter, connection);
			Logger.info("BBS export data of '" + secSignId.getSecSignId() + "' reset by user " + modifiedBy + ".");
		} catch (SQLException | ServiceException | ValidationException e) {
			throw newException("Cannot reset the BBS export data of '" + secSignId.getSecSignId() + "'", e);
		}
	}

	/**
	 * A profile from the request's parameters named like profile attributes (ignoring case), the
	 * e-mail address from the parameter "email"; the names of parameters given empty are added to
	 * {@code emptyParameters} (if given). With {@code withDefaults} the organisation's visibility
	 * defaults are applied.
	 */
	private IdProfile createIdProfile(@Nullable Collection<String> emptyParameters, boolean withDefaults) throws WorkflowException {
		IdProfile profile = new IdProfile();
		Map<String, Object> values = new HashMap<>();
		for (Map.Entry<String, Object> parameter : getParameters().entrySet()) {
			String name = "email".equalsIgnoreCase(parameter.getKey()) ? "EmailAddress"
					: "emailAddress".equalsIgnoreCase(parameter.getKey()) ? "" : parameter.getKey();
			for (String attribute : profile.getAttributeNames()) {
				if (attribute.equalsIgnoreCase(name)) {
					if (parameter.getValue() == null || parameter.getValue().toString().isEmpty()) {
						if (emptyParameters != null) {
							emptyParameters.add(name);
						}
					} else {
						values.put(attribute, parameter.getValue());
					}
				}
			}
		}
		try {
			AbstractDao.populate(values, profile);
			if (withDefaults) {
				ServiceLocator.getInstance().getIdProfileConfigService().applyVisibilityDefaults(getOrgId(), profile);
			}
		} catch (ColumnNotFoundException e) {
			throw badRequest("Invalid profile data: " + e.getMessage());
		} catch (SQLException | ServiceException e) {
			throw newException("Cannot apply the profile defaults", e);
		}
		return profile;
	}

	/** The phone number of the parameter in international form, or null when it is missing or empty. */
	@Nullable
	private PhoneNumber parsePhoneNumber(String parameter) throws WorkflowException {
		String value = getParameter(parameter);
		if (StringUtils.isBlank(value)) {
			return null;
		}
		PhoneNumber number = PhoneNumberParser.parse(value);
		if (number == null) {
			throw badRequest("Invalid phone number in " + parameter + ".");
		}
		return number;
	}

	/** Stores the uploaded soft key (PKCS#12 with its PIN) as the user's active soft key, replacing the former ones. */
	private void storeSoftKey(Long userIdId, byte[] pkcs12, String pin, RequestContext context, Connection connection)
			throws SQLException, ServiceException, ValidationException, ConfigException {
		deleteSoftKeyOfUser(userIdId, context, connection);
		SoftSignUnit unit = new SoftSignUnit();
		unit.setUserIdId(userIdId);
		unit.setOrgId(getOrgId());
		unit.setPkcs12(pkcs12);
		unit.setEncryptedPassword(SoftSignUnitDao.encryptSignaturePassword(pin));
		unit.setSeal(Boolean.FALSE);
		unit.setActive(Boolean.TRUE);
		unit.setActivationDate(new Date());
		new SoftSignUnitDao(context, getDatabase()).createUnit(unit, connection);
	}

	/** Deletes the soft keys (non-seal sign units) of the user. */
	private void deleteSoftKeyOfUser(Long userIdId, RequestContext context, Connection connection) throws SQLException, ServiceException {
		SoftSignUnit filter = new SoftSignUnit();
		filter.setUserIdId(userIdId);
		filter.setSeal(Boolean.FALSE);
		long deleted = new SoftSignUnitDao(context, getDatabase()).deleteUnit(filter, connection);
		Logger.info("Deleted " + deleted + " soft keys of user " + userIdId + ".");
	}

	/** Deletes the certificate of the user; 404 if the user has no certificate with the id. */
	private void deleteCertificateOfUser(Long userIdId, Long certificateId, RequestContext context, Connection connection)
			throws SQLException, ServiceException, WorkflowException {
		UserCertificate filter = new UserCertificate();
		filter.setId(certificateId);
		filter.setUserIdId(userIdId);
		if (new UserCertificateDao(context, getDatabase()).delete(filter, connection) == 0) {
			throw notFound("Certificate", certificateId);
		}
	}

	/** Makes the user a member of the organisation's groups with the names. */
	private void addUserToGroups(Long userIdId, List<String> groupNames, Long orgId) throws WorkflowException {
		UserGroups groups = ServiceLocator.getInstance().resolve(UserGroups.class);
		try {
			groups.addUserGroups(userIdId, groups.getUserGroupIds(groupNames, orgId), orgId);
		} catch (SQLException | ServiceException | ValidationException e) {
			throw newException("Cannot add user " + userIdId + " to the groups " + groupNames, e);
		}
	}

	/**
	 * Whether changes under the permission wait for a second administrator's confirmation (four
	 * eyes principle): so when the organisation has the principle configured.
	 */
	private boolean requiresConfirmation(String permission, RequestContext context, Connection connection) throws SQLException {
		FourEyesPrncplConf filter = new FourEyesPrncplConf();
		filter.setOrgId(getOrgId());
		boolean required = new FourEyesPrncplConfDao(context, getDatabase()).count(filter, connection) > 0;
		Logger.debug("Changes with permission " + permission + (required ? " need" : " need no") + " confirmation.");
		return required;
	}

	/** Whether an SMS provider is configured for the organisation. */
	private static boolean isSmsAvailable(Long orgId) {
		try {
			SmsProvConfig config = ServiceLocator.getInstance().getSmsProviderConfigService().getSmsProviderConfig(orgId);
			return config != null && StringUtils.isNotEmpty(config.getWebSmsAccessToken());
		} catch (SQLException | ServiceException e) {
			Logger.error(e, "Cannot read the SMS provider configuration of org " + orgId);
			return false;
		}
	}

	/** The SecSign ID's own data shown in its details (no password, salt, TOTP secret or restore code). */
	private static Map<String, Object> buildSecSignIdInfo(SecSignID secSignId) {
		return AbstractDao.toAttributeMap(secSignId, new String[] {"secSignId", "name", "orgId", "userIdId", "dateCreated", "lastLoginDate",
				"loginType", "sourceTypeId", "restorationEnabled", "guid", "accountType", "creationType", "creationNote", "confirmedTosVersion",
				"confirmedTosDate", "lastFrozenDate", "deletionGracePeriodBegin", "deletionGracePeriodDuration"}, false, true, true);
	}

	/** The data of a change that waits for confirmation, without its stored content (which may hold a password). */
	private static Map<String, Object> buildShadowDetails(SecSignIDShadow shadow) {
		return AbstractDao.toAttributeMap(shadow, new String[] {"secSignId", "actionType", "shadowCreatedBy", "shadowDateCreated",
				"createdBy", "dateCreated", "resetFlag", "gracePeriodBegin", "gracePeriodDuration", "actionDate", "pending"}, false, true, true);
	}

	/** Whether restoration is enabled for the SecSign ID and the e-mail address a restoration goes to. */
	private Map<String, Object> buildRestorationDetails(SecSignID secSignId, RequestContext context, Connection connection) throws SQLException {
		Map<String, Object> restoration = new HashMap<>();
		restoration.put("restorationenabled", Boolean.TRUE.equals(secSignId.getRestorationEnabled()));
		IdProfile profile = new IdProfileUpdater(context, getDatabase()).loadProfile(secSignId, connection);
		restoration.put("email", profile == null ? null : profile.getEmailAddress());
		return restoration;
	}

	/** Whether the SecSign ID has a TOTP secret set up. */
	private static Map<String, Object> getTotpDetails(SecSignID secSignId) {
		Map<String, Object> totp = new HashMap<>();
		totp.put("totpenabled", StringUtils.isNotEmpty(secSignId.getTotpSecret()));
		return totp;
	}

	/** The contact of the type of the person, or null. */
	@Nullable
	private Contact findContact(Long personId, Integer contactType, RequestContext context, Connection connection) throws SQLException {
		Contact filter = new Contact();
		filter.setPersonId(personId);
		filter.setType(contactType);
		return CollectionUtil.getFirst(new ContactService(context, getDatabase()).findByExample(filter, connection));
	}

	/** The shipping address of the SecSign ID's person; empty if there is none. */
	private Map<String, Object> getShippingAddress(SecSignID secSignId, RequestContext context, Connection connection) throws SQLException {
		Contact contact = secSignId.getPersonId() == null ? null : findContact(secSignId.getPersonId(), ContactType.SHIPPING_ADDRESS, context, connection);
		return contact == null ? new HashMap<>() : AbstractDao.toAttributeMap(contact, new String[] {"careOf", "address1", "address2", "zip", "city", "countryId"}, false, true, true);
	}

	/**
	 * The user's certificates: first those of the soft keys (source 1), then those of smartcards
	 * (source 3), each keyed by id.
	 */
	private Pair<Map<String, Object>, Map<String, Object>> getCertificates(Long userIdId, RequestContext context, Connection connection) throws SQLException {
		List<UserCertificate> softKey = new ArrayList<>();
		List<UserCertificate> smartcard = new ArrayList<>();
		for (UserCertificate certificate : new UserCertificateDao(context, getDatabase()).findCertificates(connection, userIdId, null)) {
			if (Long.valueOf(1L).equals(certificate.getUserCertSourceId())) {
				softKey.add(certificate);
			} else if (Long.valueOf(3L).equals(certificate.getUserCertSourceId())) {
				smartcard.add(certificate);
			}
		}
		String[] shown = {"serialNumber", "certificateTypeId", "userCertSourceId", "revocationDate", "certprofileid"};
		return new Pair<>(AbstractDao.mapById(softKey, c -> AbstractDao.toAttributeMap(c, shown, false, true, true)),
				AbstractDao.mapById(smartcard, c -> AbstractDao.toAttributeMap(c, shown, false, true, true)));
	}

	/** Whether the session's user sees only restricted data: an identification service worker. */
	private boolean isRestrictedUser() {
		return hasAnyRole(UserRole2.IDENT_SERVICE_WORKER);
	}

	/** The data of a remote signature account shown in the details (no credentials). */
	private static Map<String, Object> buildRemSigAccountDetails(RemSigProvAccnt account) {
		return AbstractDao.toAttributeMap(account, new String[] {"username", "email", "remSigProvTypeId", "signMeIdentityId"}, false, true, true);
	}

	/** The person of the user, or null if the user's SecSign ID has none. */
	@Nullable
	private Person findPerson(Long userIdId, RequestContext context, Connection connection) throws SQLException, ServiceException {
		SecSignID secSignId = new SecSignIdLookup(context, getDatabase()).findByUserIdId(userIdId, connection);
		return secSignId == null || secSignId.getPersonId() == null ? null : new PersonDao(context, getDatabase()).findById(secSignId.getPersonId(), connection);
	}

	/**
	 * The user's current status: its type (id and name), date, description and PIN error count;
	 * with {@code withShadow} also "shadow" when a status change waits for confirmation.
	 */
	private Map<String, Object> renderUserStatus(Long userIdId, boolean withShadow, RequestContext context, Connection connection) throws SQLException {
		Map<String, Object> result = new HashMap<>();
		UserStatus status = new UserStatusDao2(context, getDatabase()).findCurrentStatus(connection, userIdId);
		if (status != null) {
			result.put("userstatustypeid", status.getUserStatusTypeId());
			result.put("userstatus", status.getUserStatusTypeId() == null ? null : UserStatus.getUserStatusAsString(status.getUserStatusTypeId().intValue()));
			result.put("statuschangedate", status.getStatusChangeDate());
			result.put("statusdescription", status.getStatusDescription());
			result.put("pinerrorcount", status.getPinErrorCount());
		}
		if (withShadow) {
			SecSignID secSignId = new SecSignIdLookup(context, getDatabase()).findByUserIdId(userIdId, connection);
			UserStatusShadow filter = new UserStatusShadow();
			filter.setAffectedSecSignId(secSignId == null ? null : secSignId.getId());
			filter.setShadowOrgId(getOrgId());
			if (secSignId != null && !new UserStatusShadowDao(context, getDatabase()).findByExample(filter, connection).isEmpty()) {
				result.put("shadow", Boolean.TRUE);
			}
		}
		return result;
	}

	/** The person's name and e-mail data and its contacts (keyed by id). */
	private Map<String, Object> getContactAndPerson(@Nullable Person person, Long userIdId, Connection connection) throws SQLException {
		Map<String, Object> general = new HashMap<>();
		general.put("useridid", userIdId);
		if (person != null) {
			general.putAll(AbstractDao.toAttributeMap(person, new String[] {"firstName", "lastName", "fullName", "email", "emailAddressVerifd"}, false, true, true));
			Contact filter = new Contact();
			filter.setPersonId(person.getId());
			general.put("contacts", AbstractDao.mapById(new ContactService(RequestContext.getCurrent(), getDatabase()).findByExample(filter, connection), AbstractDao::toMap));
		}
		return general;
	}

	/** Adds the person data types of the organisation (by id) that may be filled in. */
	private void addPersonData(Map<String, Object> general, RequestContext context, Connection connection) throws SQLException {
		PersonDataType filter = new PersonDataType();
		general.put("persondatatypes", AbstractDao.mapById(new PersonDataTypeDao(context, getDatabase()).findMatching(filter, connection), AbstractDao::toMap));
	}

	/** The data of a mobile device shown in the details, with its id as text under "id". */
	private static Map<String, Object> getDeviceDetails(MobileDevice device) {
		Map<String, Object> details = AbstractDao.toAttributeMap(device, new String[] {"deviceName", "deviceModel", "osVersion", "deviceType",
				"creationDate", "authTokenUpdateDate", "consecAuthFails", "overallAuthFails", "deviceLabel", "canBeRestored"}, false, true, false);
		details.put("id", String.valueOf(device.getId()));
		return details;
	}

	/** The user id id of the session's user, or null without one. */
	@Nullable
	private Long getSessionUserIdId() {
		UserId userId = getUserId();
		return userId == null ? null : userId.getId();
	}

	/**
	 * Sets the status of the user as the session's user; a status 6 (to be activated) is also
	 * listed as waiting for a second administrator's confirmation.
	 */
	private void changeUserStatus(Long userIdId, SecSignID secSignId, @Nullable UserStatus oldStatus, int statusTypeId, String description,
			RequestContext context, Connection connection) throws WorkflowException {
		changeUserStatusConfirmed(userIdId, secSignId, oldStatus, statusTypeId, description, getSessionUserIdId(), null, false, context, connection);
		if (statusTypeId == 6) {
			UserStatusShadow shadow = new UserStatusShadow();
			shadow.setAffectedSecSignId(secSignId.getId());
			shadow.setShadowOrgId(getOrgId());
			try {
				new UserStatusShadowDao(context, getDatabase()).insert(shadow, connection);
			} catch (SQLException | ServiceException | ValidationException e) {
				throw newException("Cannot store the status change of '" + secSignId.getSecSignId() + "' for confirmation", e);
			}
		}
	}

	/**
	 * Writes the user's new status, changed by one user and confirmed by another (null if no
	 * confirmation was needed), and logs locking and unlocking as uses of the SecSign ID. With
	 * {@code onlyIfChanged} nothing is written when the user already has the status.
	 */
	private void changeUserStatusConfirmed(Long userIdId, SecSignID secSignId, @Nullable UserStatus oldStatus, int statusTypeId, String description,
			@Nullable Long modifiedBy, @Nullable Long confirmedBy, boolean onlyIfChanged, RequestContext context, Connection connection) throws WorkflowException {
		if (onlyIfChanged && oldStatus != null && oldStatus.getUserStatusTypeId() != null && oldStatus.getUserStatusTypeId().intValue() == statusTypeId) {
			return;
		}
		String text = StringUtils.isEmpty(description) ? UserStatus.getUserStatusAsString(statusTypeId) : description;
		if (confirmedBy != null && !confirmedBy.equals(modifiedBy)) {
			text += " (confirmed by user " + confirmedBy + ")";
		}
		try {
			new UserStatusDao2(context, getDatabase()).setUserStatus(userIdId, statusTypeId, text, modifiedBy, connection);
			SecSignIDUseType.UseType useType = statusTypeId == EmailValidator.STATUS_ACTIVE ? SecSignIDUseType.UseType.USE_TYPE_UNLOCK_SECSIGN_ID
					: statusTypeId == 2 ? SecSignIDUseType.UseType.USE_TYPE_LOCK_SECSIGN_ID
					: statusTypeId == EmailValidator.STATUS_BLOCKED ? SecSignIDUseType.UseType.USE_TYPE_LOCK_SECSIGN_ID_IRRECOVERABLY : null;
			if (useType != null) {
				SecSignIDUse use = new SecSignIDUse();
				use.setSecSignId(secSignId.getSecSignId());
				use.setSecSignIdId(secSignId.getId());
				use.setUseType(useType);
				use.setUseDate(new Date());
				use.setDescription(text);
				new UsageLogBl(context, getDatabase()).insert(use, connection);
			}
		} catch (SQLException | ServiceException | ValidationException e) {
			throw newException("Cannot change the status of '" + secSignId.getSecSignId() + "'", e);
		}
	}

	/** Makes the user a member of exactly those groups of the organisation that have the names. */
	private void setUserGroups(Long userIdId, Collection<String> groupNames, RequestContext context, Connection connection)
			throws SQLException, ServiceException, WorkflowException {
		UserGroups groups = ServiceLocator.getInstance().resolve(UserGroups.class);
		List<Long> wanted = groups.getUserGroupIds(new ArrayList<>(groupNames), getOrgId());
		List<Long> removed = new ArrayList<>();
		for (UserGroup group : new UserGroupDao(context, getDatabase()).findGroups(userIdId, false, true, connection)) {
			if (Objects.equals(group.getOrgId(), getOrgId()) && !wanted.contains(group.getId())) {
				removed.add(group.getId());
			}
		}
		try {
			groups.removeUserGroups(userIdId, removed, getOrgId());
			groups.addUserGroups(userIdId, wanted, getOrgId());
		} catch (ValidationException e) {
			throw newException("Cannot update the user groups of user " + userIdId, e);
		}
	}

	/**
	 * Sets the user's groups (its roles) to those named by the "groups" parameter; needs the
	 * permission updateUserRole.
	 */
	private void updateIdentityById(Long userIdId, RequestContext context, Connection connection) throws WorkflowException, SQLException, ServiceException {
		requirePermission("welroren.secsignid.rest.v1.SecSignId.updateUserRole");
		setUserGroups(userIdId, getListParameter("groups"), context, connection);
	}

	/** Stores the values as external data of the type for the user's person. */
	private void storeExtAttribute(Long userIdId, int personDataTypeId, String[] values, RequestContext context, Connection connection)
			throws SQLException, ServiceException {
		SecSignID secSignId = new SecSignIdLookup(context, getDatabase()).findByUserIdId(userIdId, connection);
		if (secSignId != null && secSignId.getPersonId() != null) {
			try {
				new ExtPersonDataDao(context, getDatabase()).store(secSignId.getPersonId(), (long) personDataTypeId, values, connection);
			} catch (ValidationException e) {
				throw new ServiceException("Cannot store the external data of user " + userIdId + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Drops the caches of the organisation, so that data read from them (profiles, groups,
	 * settings) shows the changes of this request.
	 */
	private void flushChanges() {
		CacheManager.getInstance().evictOrgCaches(getOrgId());
	}

	/** Refuses (404) a user ID that does not exist. */
	private void registerUserId(@Nullable UserId userId) throws WorkflowException {
		if (userId == null) {
			throw notFound("UserId", null);
		}
	}

	//</editor-fold>

    //</editor-fold>
}
