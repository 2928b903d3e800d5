package welroren.secsignerext;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.ExtPersDatShadow;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;

/**
 * Service class to implement operation on a SecSign ID users.
 */
public class SecSignIdUserService extends BasePatternPage {

	/**
	 * Builds a qr code to create a new SecSign ID via the app.
	 * Requires permission "welroren.secsignid.rest.v1.SecSignId.getUserDetailsCreateQrCode" to execute
	 * as soon as SecSign IDs or RA admins exist; then the given `emailaddress` must not belong to an existing SecSign ID.
	 * @param emailaddress the SecSign ID name / email address
	 * @return map with the qr code and details about the new SecSign ID
	 * @throws WorkflowException if user is not allowed to create the app creation qr code or user with specified email address already exists.
	 */
	protected Map<String, Object> createAppCreationQrCode(String emailaddress, Long orgId, RequestContext ctx, Connection dbCon) throws WorkflowException {
		// checks are skipped while neither SecSign IDs nor RA admins exist
			boolean createSuperRA = (countAllSecSignIds(dbCon) < 1 && countRaAdmins(dbCon) < 1);
			// Permission and existence checks run only when at least one SecSign ID or RA admin
			// exists. On an empty system, any caller can get the first creation QR code.
			if (!createSuperRA) {
				if(!hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCreateQrCode")) {
					throw new WorkflowException("User '" + currentUser.getName() + "' is not allowed to get app creation qr code.", 403);
				} else {
					// Existence is checked only after the permission check has passed.
					Map<String, Object> userDetails = getUserDetails(emailaddress, ctx, dbCon);
					// Relies on the map holding a Boolean under "exist"; unboxing a missing entry
					// throws NullPointerException.
					if((boolean) userDetails.get("exist")) {
						throw new WorkflowException("User '" + emailaddress + "' already exist. Cannot get app creation qr code for an existing SecSignID.", 409);
					}
				}
			}		
		String provideEmailVerification = getParameterValue(new String[]{"email"});
		return buildAppCreationQrCode(emailaddress, provideEmailVerification, orgId, ctx, dbCon);
	}

	private final Map<String,Object> isTotpAllowed(String secsignid,RequestContext ctx,Connection dbCon) throws WorkflowException {
		SecSignID secSignId=findSecSignId(secsignid,ctx,dbCon);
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
				days=getParameterValue(new String[]{"timespan"});
				numberOfDays = Integer.parseInt(days);
				// A positive value is negated, so "30" and "-30" both mean 30 days back. 0 stays
				// 0.
				if (numberOfDays>0) {
					numberOfDays=-numberOfDays;
				}
			} catch (Exception ex) {
				logger.warn("Could not decode specified timespan '" + getParameterValue(new String[]{"timespan"}) +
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
			final UsageLogBl useBl =	new UsageLogBl(ctx,getSession());
			// The timing is only used for the trace log below.
			long measureTimeStart = System.currentTimeMillis();
			final List<SecSignIDUse> history = useBl.findHistory(secsignidInstance.getUseId(),timeSpan,dbCon);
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
						serviceMap.put(entry.getUseId().toString(), toHistoryMap(entry));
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
		int statusKey = Integer.parseInt(getParameterValue(new String[]{"status"}));
		String justification = StringUtils.trimToEmpty(getParameterValue(new String[]{"justification"}));
		// Holders of the general updateUserStatus permission may set any status. Without it,
		// status 1 needs unblockSecSignID, status 2 needs blockSecSignID, status 3 passes here,
		// and every other value is rejected with 403.
		if(!hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserStatus")) {
			if (statusKey==1) {
				if (!hasPermission("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID")) {
					throw new WorkflowException("User '" + currentUser.getName() + "' is not allowed to update secsign id status.", 403);
				}
			} else if (statusKey==2) {
				if (!hasPermission("welroren.secsignid.rest.v1.SecSignId.blockSecSignID")) {
					throw new WorkflowException("User '" + currentUser.getName() + "' is not allowed to update secsign id status.", 403);					
				}
			} else if (statusKey!=3) {
				throw new WorkflowException("User '" + currentUser.getName() + "' is not allowed to update secsign id status.", 403);
			}
							
		}
		// change user status
		logger.info("Update user status for secsignid  '" + secSignId + "' to " + UserStatus.getUserStatusAsString(statusKey) + ".");
		// Status 3 additionally requires lockIrrevocably in every case, even for holders of the
		// general permission.
		if (statusKey==3) {
			requirePermission("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably");
		}
		final SecSignID secsignidInstance=findSecSignId(secSignId,ctx,db);
		UserStatusDao2 userStatusDao = new UserStatusDao2(ctx,getSession());
		// The old status is read before the change so changeUserStatus receives the previous
		// value.
		UserStatus oldStatus = userStatusDao.getUserStatus(db, secsignidInstance.getUserId());
		changeUserStatus(secsignidInstance.getUserId(),secsignidInstance, oldStatus, statusKey, justification, ctx, db);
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
			ExtPersonDataDao2 extDao = daoFactory.getDao(ExtPersonDataDao2.class);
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
			final UserDetailsExtMethods udService=userDetailsExtMethods();
			udService.lockUser(secsignids[0],getCurrentUserId(),null,null,"user locked via an external guid",db);
			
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
			UserStatusDao2 userStatusDao = new UserStatusDao2(ctx,getSession());
			UserStatus oldStatus = userStatusDao.getUserStatus(db, secsignid.getUserId());
			final Long userId=getCurrentUserId();
			changeUserStatusConfirmed(secsignid.getUserId(),secsignid,oldStatus,
					1,"intern user",userId,userId, false, ctx,db);
			UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao(ctx,getSession());
			userStatusShadowDao.deleteByUserId(secsignid.getUserId(),getOrgId(),db);
		} else {
			// check if number of SecSign ID users in system is low enough to activate users immediately
			long numberOfUsersById = -1;
			if (requiresConfirmation("welroren.secsignid.rest.v1.SecSignId.updateUserStatus",ctx,db)) {
				final SecSignIdDao secsignIdDao = new SecSignIdDao(ctx,getSession());
				try {
					final AllSecSignIDUse filter = new AllSecSignIDUse();
					// Status type 1 is the ACTIVE status, so only active users of the current
					// organisation are counted.
					filter.setUserStatusTypeId(1L);
					filter.setOrgId(getOrgId());
					numberOfUsersById = secsignIdDao.countUsers(filter,db);
				} catch (Exception ex) {
					throw new WorkflowException("Cannot check number of SecSign ID user in system: " + ex.getMessage(),500, ex);
				}
			}
			// The four-eyes path applies only when confirmation is required and at least two
			// active users exist in the organisation. With zero or one active user, or when the
			// count was never taken (still -1), the ID is activated directly.
			if (requiresConfirmation("welroren.secsignid.rest.v1.SecSignId.updateUserStatus",ctx,db) && numberOfUsersById>=2) {
				// apply four eyes principle and set user status to TO_BE_ACTIVATED
				changeUserStatus(secsignid.getUserId(), secsignid, null, 6, "Changed status to 'to be activated' because of 4 eyes principle", ctx,db);						
			} else {
				// activate user directly
				UserStatusDao2 userStatusDao = new UserStatusDao2(ctx,getSession());
				UserStatus oldStatus = userStatusDao.getUserStatus(db, secsignid.getUserId());
				final Long userId=getCurrentUserId();
				changeUserStatusConfirmed(secsignid.getUserId(),secsignid,oldStatus,
						1,"intern user",userId,userId, false, ctx,db);
				UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao(ctx,getSession());
				// Pending shadow status entries are removed after activation so no stale
				// confirmation remains for this user.
				userStatusShadowDao.deleteByUserId(secsignid.getUserId(),getOrgId(),db);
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
		if (!secsignid.equalsIgnoreCase(currentUser.getLoginName()) && !hasPermission("welroren.secsignid.rest.v1.SecSignId.enableRestoration")) {
			// The caller may act on the own SecSign ID, matched case-insensitively against the
			// login name, or else needs the enableRestoration permission.
			throw new WorkflowException("User '" + currentUser.getName() + "' is not allowed to enable restoration for a secsign id.", 403);
		}
		final SecSignID secsignidInstance = findSecSignId(secsignid,ctx,db);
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
		DeviceService.checkDevice(secSignId, "SecSignIdDevice", getParameterValue(new String[]{"accesstoken"}),currentUser ,db);
		// The device is checked before any restoration parameter is read.
		String email=getParameterValue(new String[]{"email"});
		String restoreCode=getParameterValue(new String[]{"restorecode"});
		// Boolean.parseBoolean yields true only for "true" in any case. A missing or other value
		// disables restoration.
		final boolean enable=Boolean.parseBoolean(getParameterValue(new String[] {"enable"}));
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
			IdProfile profile = getIdProfile(secsignidInstance.getSecSignId(),  true, ctx, db);
			if (!StringUtils.isEqual(profile.getEmailAddress(),email)) {
				IdProfile oldProfile = new IdProfile();
				oldProfile.setUserIdId(secsignidInstance.getUserId());
				IdProfile newProfile = new IdProfile();
				newProfile.setEmailAddress(email);
				// A changed address always starts as unverified.
				newProfile.setEmailAddressVerifd(Boolean.FALSE);
				try {
					daoFactory.getDao(IdProfileUpdater.class).update(newProfile, oldProfile, db);
				} catch(ValidationException e) {
					throw new WorkflowException("Cannot update id profile of SecSignID '" + secsignidInstance.getSecSignId() + "': " +e.getMessage(),e);
				}
			}
		}
		Map<String,Object> serviceMap = new HashMap<>();
		try {
			final UserDetailsExtMethods udService=userDetailsExtMethods();
			Long orgId = secsignidInstance.getOrgId();
 			// The local instance is updated only after updateRestoration has returned the new
 			// code.
 			String newRestoreCode=udService.updateRestoration(secsignidInstance.getSecSignId(),orgId,enable,false,true,restoreCode,null,db);
 			// update local instance in case of successful update
 			secsignidInstance.setRestorecode(newRestoreCode);
 			secsignidInstance.setRestorationEnabled(Boolean.TRUE);
			// Without details, the result holds only the "restorecode" entry.
			if (withDetails)
			{
 				serviceMap= getUserDetailsMap(secsignidInstance,ctx,db);

			}		
			serviceMap.put("restorecode", newRestoreCode);
			return serviceMap;
		} catch (MailException mex) {
			logger.warn(mex);
			// MailException code 17 maps to status 6500000 with the SecSign ID as message
			// argument. Every other code maps to 9000000.
			int statusCode=9000000;
			String[] messageArgs=null;
			if (mex.getCode()==17) {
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
		SecSignID secsignid = findSecSignId(secSignId, ctx, db);
		updateIdentityById(secsignid.getUserId(), ctx, db);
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
			throw new WorkflowException("User '" + currentUser.getName() + "' is not allowed to update login type.", 403);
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
		List<Long> loginMethodIds = getParameterIdList("loginmethodselection");
		List<String> defaultLoginMethodGroupNames = new LinkedList<String>();
		for(Long loginMethodId : loginMethodIds) {
			for(UserGroup loginMethodGroup :loginMethodService.getGroupsForLoginMethod(getOrgId(), db,loginMethodId) ) {
				defaultLoginMethodGroupNames.add(loginMethodGroup.getName());
			}
		}

		final UserGroupDao userGroupDao = new UserGroupDao(ctx, getSession());
		final SecSignID secSignIdInstance = findSecSignId(secSignId, ctx, db);

		Set<String> groupNames=new HashSet<>();
		try {
			Set<UserGroup> userGroups = userGroupDao.findGroupsOfUser(secSignIdInstance.getUserId(), false,false, db);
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
			logger.warn("Cannot get usergroups of user with id '" + secSignIdInstance.getUserId() + "'");
			// Failing to read the current groups aborts before any membership is changed.
			throw new WorkflowException("User groups of user cannot be updated: " + e.getMessage(), 500, e);
		}

		final List<String> availableLoginMethodGroupNames=new LinkedList<>();
		final List<UserGroup> loginMethodGroups =loginMethodService.getAllLoginMethodGroups(getOrgId(), db);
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
		if (CollectionUtils.isNotEmpty(groupNames)) {
			final SecSignIdService sids=ServiceRegistry.getInstance().getSecSignIdService();
			sids.updateUserGroups(secSignIdInstance.getUserId(),groupNames, false,true,getOrgId(),getSession());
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
		String restParamValue = getParameterValue("logintype", "userlogintype");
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
		final SecSignID secSignIdInstance = findSecSignIdForUpdate(secSignId, orgId, true, ctx, db);
		try {
			daoFactory.getDao(ExtPersonDataDao2.class).updateLoginType(secSignIdInstance, loginType, db);
		} catch (MailException ex) {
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

		String extDataType = getParameterValue("extdatatype");
		// The "ExtPersonData." prefix is stripped so qualified and plain names both match, e.g.
		// "ExtPersonData.guid" becomes "guid". The blank check runs after stripping.
		extDataType = StringUtils.removePrefix(extDataType, "ExtPersonData.");

		if(StringUtils.isBlank(extDataType)) {
			throw new WorkflowException("Cannot update ext data for for secsignid '" + secSignId
					+ "'. No ext data type was given.", 400);
		}

		logger.info("Update user ext data '" + extDataType + "' for secsignid '" + secSignId + "'.");
		final PersonDataTypeDao personDataTypeDao = daoFactory.getDao(PersonDataTypeDao.class);
		final PersonDataType personDataType = personDataTypeDao.findByName(extDataType, db);
		if(personDataType == null) {
			// An unknown type name is reported as a missing value, before any parameter values are
			// read.
			throw createMissingValueException("personDataType", (Object) extDataType);
		}

		final String[] newValues = getParameterList("extdata").toArray(new String[0]);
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
					daoFactory.getDao(ExtPersonDataDao2.class).deleteExtData(secSignId, getOrgId(), fieldType, db);
				} else {
					SecSignID secsignidInstance=findSecSignId(secSignId,ctx,db);
					// Every value is stored as person data before the ext data row is updated.
					for (String value:newValues){
						storePersonDataValue(secsignidInstance.getUserId(),personDataType,value,ctx,db);
					}
					try {
						daoFactory.getDao(ExtPersonDataDao2.class).updateExtData(secSignId, getOrgId(), fieldType, newValues, db);
					} catch(ValidationException vex) {
						logger.warn(vex, "Cannot update ext data '" + extDataType + "'");
						throw wrapException("Cannot update ext '" + extDataType + "'", vex);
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
				throw createUnknownFieldException();
		}

		// An absent parameter gives an empty array, which deletes the field or stores a null
		// shadow entry.
		String[] newValues = getParameterList(fieldParam).toArray(new String[0]);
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
				throw createUnknownFieldException();
		}

		logger.info("Update user external '" + fieldName + "' for secsignid '" + secSignid + "'.");
		final SecSignID secsignidInstance=findSecSignId(secSignid,ctx,db);
		final PersonDataType personDataType = getPersonDataType(secsignidInstance.getUserId(), dataType, newValues, ctx, db);
		// The permission name here only decides whether the change needs confirmation. The
		// permission itself is checked by the callers.
		if(requiresConfirmation(permission, ctx, db)) {
			// changes are stored in the shadow table; unique values must not wait for confirmation on another SecSign ID
			final ExtPersonDataShadowDao shadowDao = new ExtPersonDataShadowDao(ctx, getSession());
			// Unique values are checked against pending shadow entries. A value already waiting
			// for confirmation on a different SecSign ID (compared case-insensitively) is rejected
			// with 409. Entries of the same ID are allowed.
			if(DataTypeUtil.isNotEmpty(newValues) && personDataType.getUniqueValue()) {
				for (String newValue : newValues) {
					SecSignID foundSecSignId = shadowDao.findSecSignIdByValue(newValue, dataType, getOrgId(), db);
					if (foundSecSignId != null && !foundSecSignId.getSecSignId().equalsIgnoreCase(secSignid)) {
						throw new WorkflowException("Cannot update SecSignID because ext " + fieldName
								+ " shadow entry '" + newValue + "' already exists and waits for confirmation.", 409);
					}
				}
			}
			try {
				ExtPersonDataDao2 extPersonDataDao = daoFactory.getDao(ExtPersonDataDao2.class);
				ExtPersonData externalPersonData = extPersonDataDao.findExtData(secSignid, getOrgId(), dataType, db);
				// A shadow entry needs an existing ext data row. If none exists, a placeholder
				// with a single empty value is created for the user's person first.
				if(externalPersonData == null) {
					final UserId userId=new UserIdDao(ctx,getSession()).findById(secsignidInstance.getUserId(), db);
					registerUserId(userId);
					externalPersonData=new ExtPersonDataDao(ctx,getSession()).create(userId.getPersonId(),Long.valueOf(dataType),new String[] {""},getOrgId(),db);
				}
				// One shadow entry is stored per value. No values store a single entry with null
				// content, which the shadow helper records as an UPDATE.
				if(DataTypeUtil.isNotEmpty(newValues)) {
					for(String newValue: newValues) {
						storeExtPersonDataShadow(newValue, externalPersonData, secSignid, db);
					}
				} else {
					storeExtPersonDataShadow(null, externalPersonData, secSignid, db);
				}
			} catch(ValidationException vex) {
				throw wrapException("Cannot store ext person data of SecSignID '" + secSignid + "' in shadow table", vex);
			}
		} else {
			// On the direct path, a null or empty value list deletes the field.
			if (DataTypeUtil.isEmpty(newValues)) {
				// null or empty is equal to delete
				daoFactory.getDao(ExtPersonDataDao2.class).deleteExtData(secSignid, getOrgId(), dataType, db);
			} else {
				try {
					daoFactory.getDao(ExtPersonDataDao2.class).updateExtData(secSignid, getOrgId(), dataType, newValues, db);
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

		ExtPersonDataShadowDao extPersonDataShadowDao = daoFactory.getDao(ExtPersonDataShadowDao.class);
			ExtPersDatShadow shadow = extPersonDataShadowDao.createShadow(newExtPersonData);
		shadow.setShadowCreatedBy(getCurrentUserId());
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
			throw new WorkflowException("User '" + currentUser.getName() + "' is not allowed to update bbs data and export data.", 403);
		}

		final Map<String, Object> serviceMap = new HashMap<>();
		// With confirmation required, a shadow copy of the id profile with both BBS export dates
		// cleared is stored. Otherwise the data is reset directly.
		if (requiresConfirmation("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData",ctx,db)) {
		// set bbsexportdate1 to null in case of updated entry in shadow database table
		logger.trace("Store idprofile for secsignid '" + secSignId + "' in shadow database table.");
		final IdProfile idProfile = getIdProfile(secSignId, false, ctx, db);
		IdProfileShadowWriter idProfileShadowDao = new IdProfileShadowWriter(ctx, getSession());
		IdProfileShadow shadow = idProfileShadowDao.createShadow(idProfile);
		shadow.setShadowOrgId(getOrgId());
		shadow.setShadowCreatedBy(getCurrentUserId());
		shadow.setShadowDateCreated(new Date());
		shadow.setShadowActionType(ActionType.UPDATE);
		// reset both bbsexportdate1 and bbsexportdate2 to null
		shadow.setBbsExportDate1(null);
		shadow.setBbsExportDate2(null);
		try {
			idProfileShadowDao.insert(shadow, db);
		} catch(ValidationException vex) {
			throw wrapException("Cannot store id profile of SecSignID '" + secSignId + "' in shadow table for BBS export date update", vex);
		} catch(SQLIntegrityConstraintViolationException e) {
			throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignId + "' because " +
					"another update needs to be confirmed first", 409, e);
		}
		} else {
			// update directly without shadow entry
			SecSignID secsignidInstance=findSecSignId(secSignId,ctx,db);
			Long userId=getCurrentUserId();
			resetBbsExportData(secsignidInstance,userId,null,ctx,db);
		}
		// The returned map is always empty.
		return serviceMap;
	}

}
