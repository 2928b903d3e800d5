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

public class SecSignIdUserService extends BasePageService {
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
	private final CoreService coreService() {
		try {
			return ServiceRegistry.getInstance().getCoreService();
		}
		catch (WorkflowException e) {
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
			final long softKeys = countSoftKeys(dbConn);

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
		return (getPathSegmentCount() >= 1) && (currentUser != null) &&
				(currentUser.getSecSignId() != null) && currentUser.getSecSignId().equalsIgnoreCase(getPathSegment(0));
	}

	@Override
	protected String[] getResourceNames() {
		return resourceNames;
	}

	@Override
	protected void doGet(
			RequestContext secService,  // A: the SecService object
			Connection dbConn)          // I: an open database connection
					throws SQLException, ServiceException, WorkflowException {
		adminPasswordChange = SessionUtils.isPasswordChangeAllowed(currentUser, dbConn);
		userConfig = loadUserConfig(getOrgId(), secService);
		if (getPathSegmentCount() == 2) {
			SecSignID[] sigids = null;
			SecSignID sigid;

			//
			// Returns the user details for an external user matching the given
			// external GUID/extPersonId/EPPN of the specified organisation.
			//
			if (getPathSegment(0).equalsIgnoreCase("guid")) {
				sigids = DaoFactory.get(ExtPersonDataDao2.class).findByGuid(getPathSegment(1), getOrgId(), dbConn);
			}
			else if (getPathSegment(0).equalsIgnoreCase("eppn")) {
				sigids = DaoFactory.get(ExtPersonDataDao2.class).findByEppn(getPathSegment(1), getOrgId(), dbConn);
			}
			else if (getPathSegment(0).equalsIgnoreCase("extpersonid")) {
				sigids = DaoFactory.get(ExtPersonDataDao2.class).findByExtPersonId(getPathSegment(1), getOrgId(), dbConn);
			}
			else {
				throw unknownRequest();
			}
			if ((sigids == null) || (sigids.length < 1)) {
				throw new WorkflowException("A SecSign ID could not be found via " + getPathSegment(0) + " with value " + getPathSegment(1) + ".", 404);
			}
			else if (sigids.length > 1) {
				sigid = new UserStatusDao2(secService, getSessionInfo()).pickSecSignId(sigids, dbConn);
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
			Logger.info("Getting User Details for SecSign ID " + sigid.getGuid());
			result = buildUserDetails(sigid, secService, dbConn);
		}
		else if (getPathSegmentCount() == 1) {
			//
			// getUserDetails for the given secsignid.
			//
			result = getSecSignIdDetails(getPathSegment(0), secService, dbConn); 
		}
		else if (getPathSegmentCount() == 0) {
			//
			// get the list of SecSign IDs.
			//
			result = getUserList(secService, dbConn);
			boolean cntngntsenabled = hasPermission("welroren.secsignid.rest.v2.UserContingent.updateUserContingentType") && Boolean.TRUE.equals(userConfig.getEnableUserContngnt()); 
			result.put("createcntngntusertypeenabled", cntngntsenabled);
		}
		else {
			throw invalidParameterCount();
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
		boolean secSignIdsExist = (countSoftKeys(dbConn) >= 1) || (countTotpDevices(dbConn) >= 1);
		
		if (secSignIdsExist) {
			if (currentUser == null) {
				Logger.warn("Session is null in processPost of SecSign ID REST request.");
			}
			else {
				adminPasswordChange = SessionUtils.isPasswordChangeAllowed(currentUser, dbConn);
			}
			if (!isWriteRequest()) {
				if (hasPathSegment("sbduser")) {
					result = createSbdUser(secService, dbConn);
				}
				else if (hasPathSegment("usergroup") || hasPathSegment("org")) {
					/*
					 * admin or internal user creation.
					 */
					Long userGroupId = null;
					String ugparam = getQueryParam("usergroup");
					if (StringUtils.hasText(ugparam)) {
						try {
							userGroupId = Long.valueOf(ugparam);
						}
						catch (NumberFormatException e) {
							throw new WorkflowException("No valid usergroup id specified: " + e.getMessage(), 400, e);
						}
					}
					Long orgId = null;
					ugparam = getQueryParam("org");
					if (StringUtils.hasText(ugparam)) {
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
					result = createAdminSecSignId(orgId, userGroupId, secService, dbConn);
				}
				else {
					result = createSecSignIdUser(secService, dbConn);
				}
			}
			else if ((getPathSegmentCount() == 2) ||
					(getPathSegmentCount() == 3) || (getPathSegmentCount() == 4)) {
				String typetext;  // part of resource path

				if (getPathSegment(0).equalsIgnoreCase("guid")) {
					boolean doLock = Boolean.parseBoolean(getQueryParam("lock"));

					if (doLock) {
						lockUser(getPathSegment(1), secService, dbConn);
					}
					else {
						throw unsupportedOperation();
					}
				}
				else if (getPathSegment(0).equalsIgnoreCase("extpersonid")) {
					SecSignID[] sigids = DaoFactory.get(ExtPersonDataDao2.class).findByExtPersonId(getPathSegment(1), getOrgId(), dbConn);
					SecSignID sigid;

					if ((sigids == null) || (sigids.length < 1)) {
						throw new WorkflowException("A SecSign ID could not be found via " + getPathSegment(0) + " with value " + getPathSegment(1) + ".", 404);
					}
					else if (sigids.length > 1) {
						sigid = new UserStatusDao2(secService, getSessionInfo()).pickSecSignId(sigids, dbConn);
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
					updateByType(sigid.getGuid(), secService, dbConn);
				}
				else {
					String secSignId = getPathSegment(0).toLowerCase();
					typetext = getPathSegment(1).toLowerCase();
					String update = (getPathSegmentCount() == 3) ? getPathSegment(2).toLowerCase() : null;
	
					switch (typetext) {
						case "status":
							updateStatus(secSignId, secService, dbConn);
							break;
						case "password":
							if (update == null) {
								result = updateUserPassword(secSignId, secService, dbConn);
							}
							else if ("reset".equals(update)) {
								if ("otp".equalsIgnoreCase(getQueryParam("type"))) {
									resetPasswordWithTemporary(secSignId, secService, dbConn);
								}
								else {
									result = resetUserPassword(secSignId, secService, dbConn);
								}
							}
							if ("update".equals(update)) {
								result = updateUserPassword(secSignId, secService, dbConn);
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
							throw unknownRequest();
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
				result = createFirstSecSignId(secService, dbConn);
			}
			else {
				throw invalidParameterCount();
			}
		}
	}
	
	private final void updateByType(
			String secSignId,
			RequestContext secService,
			Connection dbConn)
					throws WorkflowException, ServiceException, SQLException	{
		String type = getQueryParam("update");
		if (type == null) {
			throw unsupportedOperation();
		}
		switch (type.toLowerCase()) {
			case "migration":
				result = startSecSignIdMigration(secSignId, secService, dbConn);
				break;

			case "status":
				updateStatus(secSignId, secService, dbConn);
				break;

			case "restoration":
				result = updateRestoration(secSignId, secService, dbConn);
				break;

			case "groups":
				updateUserGroups(secSignId, secService, dbConn);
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
				throw unsupportedOperation();
			case "confirmlandlinenr":
				/*
				 * This is the confirmation of a landline phone number.
				 */
				confirmVerifiedContactData(secSignId, false, false, true, secService, dbConn);
				break;

			case "pwd":
				result = updateUserPassword(secSignId, secService, dbConn);
				break;

			case "pwdreset":
				result = resetUserPassword(secSignId, secService, dbConn);
				break;

			case "logintype":
				updateLoginType(secSignId, secService, dbConn);
				break;

			case "loginmethod":
				updateLoginMethod(secSignId, secService, dbConn);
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
				updateExtEmployeeNo(secSignId, secService, dbConn);
				break;
			case "bbs":
				updateBbs(secSignId, secService, dbConn);
				break;
			case "softkey":
				updateSoftKey(secSignId, secService, dbConn);
				break;

			case "dltgraceperiod":
				updateDeletionGracePeriod(secSignId, secService, dbConn);
				break;
			default:
				throw unsupportedOperation();
		}
	}

	private final void updateContingentUserType(
			@NotNull String secSignId,
			@NotNull RequestContext secService,
			@NotNull Connection conn) throws WorkflowException {
		Objects.requireNonNull(secSignId, "Cannot update contingent user type because secSignId is null");
		Objects.requireNonNull(secService, "Cannot update contingent user type because secService is null");
		Objects.requireNonNull(conn, "Cannot update contingent user type because dbConn is null");
		
		boolean isTestmandant = OrgManager.isTenant(getOrgId(), conn);
		boolean tenantAdmin = isTestmandant && hasPermission("welroren.secsignid.rest.v2.UserContingent.updateUserContingentTypeTenant");

		if (hasPermission("welroren.secsignid.rest.v2.UserContingent.updateUserContingentType") || tenantAdmin)
		{
			SecSignID secSignID = loadSecSignId(secSignId, true, secService, conn);
			
			if (tenantAdmin && secSignID.getUserIdId().equals(this.getCurrentUserId())) {
				throw new WorkflowException("Tenant admin is not allowed to update their own contingent user type", 403);
			}
			
			Long cntngntUserTypeId = getLongQueryParam("cntngntUserTypeId");
			if (isTestmandant) {
				checkTenantUserRestriction(secSignID, cntngntUserTypeId);
			}
			boolean setPermissions = isTestmandant || getBoolQueryParam("setaccessrights");
			
			ServiceRegistry.getInstance().getUserContingentService().setContingentUserType(secSignID, cntngntUserTypeId, setPermissions);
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

		PaymentUserInfoService paymentUserInfoService = ServiceRegistry.getInstance().getPaymentUserInfoService();
		TenantUserRestrictionDao tenantUserRestrictionDao = ServiceRegistry.getInstance().getTenantUserRestrictionDao();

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

			int currentUsagesOfThisUserTypeByThisTenant = paymentUserInfoService.countUsersOfType(secSignID.getOrgId(),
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
		adminPasswordChange = SessionUtils.isPasswordChangeAllowed(currentUser, dbConn);
		if (getPathSegmentCount() == 3) {
			String secSignId = getPathParam("SecSignId");
			Long certId = getLongPathParam("Certificate");
			if ((secSignId != null) && (certId != null)) {
				deleteCertificate(secSignId, certId, secService, dbConn);
			}
			else {
				throw unknownRequest();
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
				throw unknownRequest();
			}
		}
		else if (getPathSegmentCount() == 1) {
			//
			// Delete all SecSign IDs given as parameter values.
			//
			String[] userIds = getParamValues(0);
			String comment = null;
			boolean dashboardCall = false;
			if (currentUser != null && currentUser.getSecSignId() != null) {
				Logger.debug("DELETE SecSign ID REST request was called by SecSign ID " + currentUser.getSecSignId() + " in the dashboard, so we use the UserConfig behavior.");
				dashboardCall = true;
			}

			if (userIds == null) {
				return;
			}
			if(dashboardCall){
				comment = "Deleted in dashboard by user " + currentUser.getSecSignId();
			}

			progressCount = 0;
			totalCount = userIds.length;
			for (String secSignId : userIds) {
				progressCount++;
				progressMessage = "Deleting user '" + secSignId + "'";
				if (deletionCanceled) {
					throw new WorkflowException("Deletion of " + secSignId + " was canceled.", 422);
				}
				deleteUser(secSignId,dashboardCall,comment,secService, dbConn);
			}
		}
		else {
			throw invalidParameterCount();
		}
	}

	private final void sendMailConfirmation(
			String secSignId,
			RequestContext secService,
			Connection conn)
					throws WorkflowException {
		if (!secSignId.equalsIgnoreCase(currentUser.getSecSignId()) &&
				!hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData")) {
			throw new WorkflowException("User '" + currentUser.getName() + "' is not allowed to update idprofile data.", 403);
		}
		try {
			if (!getMailService().sendMailConfirmationCode(secSignId, getOrgId(), null, conn)) {
				throw new WorkflowException("Could not sent mail with mail address confirmation code to SecSign ID " + secSignId, 500);
			}
		}
		catch (MailException e) {
			if (e.getCode() == 17) {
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
					throws WorkflowException {
		try {
			InetAddress clientAddr = getClientAddress();
			String clientAddrStr = (clientAddr != null) ? clientAddr.getHostAddress() : null;
			String serverPrefix = getServerInfo().getBaseUrl();
			Logger.debug("Will send an SMS with a new confirmation code for the updated mobile phone number of SecSign ID '" + secSignId + "'.");
			SecSignID userAccount = loadSecSignId(secSignId, secService, conn);
			getMailService().sendSmsConfirmation(userAccount, true, null,
					clientAddrStr, serverPrefix, getOrgId(), EMailPatternKind.NEW_TELEPHONE_NUMBER_CONFIRMATION_WITH_SMS_OTP,conn);
		}
		catch (MailException e) {
			if (e.getCode() == 39) {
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
				SecSignID[] sigids = DaoFactory.get(ExtPersonDataDao2.class).findByGuid(guid, getOrgId(), dbConn);
				if ((sigids == null) || (sigids.length < 1)) {
					throw new WorkflowException("Did not find a SecSign ID for given GUID", 404);
				}
				else if (sigids.length > 1) {
					throw new WorkflowException("Found " + sigids.length + " SecSign IDs via GUID with value " + guid + ".", 409);
				}

				//
				// Delete the secsignid that belongs to this guid
				//
				String username = sigids[0].getGuid();
				Logger.debug("Delete secsign id  '" + username + "' assigned to GUID '" + guid + "'.");
				DaoFactory.get(ExtPersonDataDao2.class).deleteSecSignId(username, getOrgId(), false, null, dbConn);
			}
			catch (Exception e) {
				throw new WorkflowException("SecSignID cannot be deleted via guid: " + e.getMessage(), 500, e);
			}
		}
		else {
			throw new WorkflowException("User '" + currentUser.getName() + "' is not allowed to delete a SecSign ID via an extern guid.", 403);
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
			if (secSignId.equalsIgnoreCase(currentUser.getSecSignId())) {
				throw new WorkflowException("User '" + currentUser.getName() + "' cannot delete herself or himself.", 403);
			}

			Logger.debug("Deleting SecSignID  '" + secSignId + "'...");

			try {
				DaoFactory.get(ExtPersonDataDao2.class).deleteSecSignId(secSignId, getOrgId(), dashboardCall, auditText, dbConn);
			}
			catch (SQLException | ServiceException | ValidationException e) {
				throw new WorkflowException("Could not delete SecSignID with username '" + secSignId + "'.", e);
			}
		}
		else {
			throw new WorkflowException("User '" + currentUser.getName() + "' is not allowed to delete a SecSign ID.", 403);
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
				throw new WorkflowException("User '" + currentUser.getName() + "' is not allowed to get the list of SecSign IDs.", 403);
			}
		}
		return listUsers(forRegistCreation, secService, dbConn);
	}
}
