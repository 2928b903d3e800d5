/*
 * Serves a dashboard page on which a logged-in user views, joins, leaves and manages user
 * contingents. GET looks at a single path segment to fill responseData with tenant user limits,
 * the user's package view or the contingent the user manages. Without such a segment, GET can join
 * a contingent from an invitecode parameter, send an invitation email, or both. POST handles the
 * management switch and the join, enter-own, leave and regenerate-invite-code actions, sharing
 * leaveCurrentContingent and hasActiveDemo so that an admin whose contingent has an active demo
 * package cannot leave it. render chooses the manage or details template from the same first path
 * segment.
 */
package welroren.secsignerext;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntPckg;

/**
 * Page for viewing, joining, leaving and managing user contingents.
 */
public class UserContingentPage extends LoginStepBase {


	/**
	 * Limits this page to the dashboard session types; other session types are not accepted for
	 * it.
	 */
	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return DASHBOARD_SESSION_TYPES;
	}

	@Override
	protected void doGet(RequestContext requestContext, Connection dbConn) throws SQLException, ServiceException, WorkflowException {
		// These checks make a request without a session, SecSign ID or user id fail with a
		// NullPointerException before any database work. Later code reads these values without
		// checking them again.
		Objects.requireNonNull(session, "Session is null.");
		Objects.requireNonNull(session.getSecSignId(), "LoggedIn SecSign ID in session is null.");
		Objects.requireNonNull(session.getUserId(), "UserId in session is null.");
		Objects.requireNonNull(session.getUserId().getId(), "UserIdId in session is null.");

		UserContingentBl userContingentBL = DaoFactory.getDao(UserContingentBl.class);
		UsrCntngntAssignBl usrCntngntAssignBl = DaoFactory.getDao(UsrCntngntAssignBl.class);
		UserContingentPackageDao packageBl = DaoFactory.getDao(UserContingentPackageDao.class);

		// Each of the three path routes needs exactly one segment and returns early. Any other
		// path, such as an empty path or two segments, falls through to the parameter-driven
		// invite and email handling below.
		if(hasPathSegments() && getPathSegmentCount() == 1 && "tenantuserrestri".equals(getPathSegment(0))){
			responseData = getTenantDetails(getOrgId(), requestContext, dbConn);
			final Long maxLicenses = DaoFactory.getDao(TenantIdBl.class).getRestriction(getOrgId(), dbConn).getMaxSecSignUsers();
			final long unfinishedInviteCount = DaoFactory.getDao(SignUpInviteBL.class).countActiveByOrg(getOrgId(), dbConn);
			final long existingUserCount = DaoFactory.getDao(UserIdDao.class).countByOrg(getOrgId(), dbConn);
			final Map<String,Object> detailsHeaderMap = new HashMap<>();
			detailsHeaderMap.put("headerusernumber",existingUserCount);
			detailsHeaderMap.put("headeropeninvitations",unfinishedInviteCount);
			detailsHeaderMap.put("headermaxusernumber", maxLicenses != null ? maxLicenses : localize("71000566")) ;
			responseData.put("ucdetailsheader",detailsHeaderMap);
			return;

		} else if(hasPathSegments() && getPathSegmentCount() == 1 && "packages".equals(getPathSegment(0))){
			UsrCntngntAssign usrCntngntAssign = usrCntngntAssignBl.findByUserIdId(session.getUserId().getId(), dbConn);
			UserContingent userContingent = userContingentBL.findByTenantId(getOrgId(),dbConn);
			// Replaces any earlier responseData, so this route's response holds only the keys set
			// below.
			responseData = new HashMap<>();

			if (( OrgManager.isTenant(getOrgId(),dbConn) && userContingent == null) || (!OrgManager.isTenant(getOrgId(),dbConn) && usrCntngntAssign == null)) {
				responseData.put("istenantcontingent", OrgManager.isTenant(getOrgId(),dbConn) ? "true" : "false");
			} else {
				final UserContingent userContingentToPrint;
				// A tenant-level contingent takes precedence. The user's own assignment is used
				// only when the org has no tenant contingent.
				if (userContingent != null) {
					userContingentToPrint = userContingent;
				} else {
					assert usrCntngntAssign != null;
					userContingentToPrint = userContingentBL.findById(usrCntngntAssign.getUserContingentId(), dbConn);
					// The contingent's admin field is used as a user id to look up the managing
					// SecSign ID. That manager must belong to the same org as the contingent, or
					// the request fails with 500.
					SecSignID manager = new SecSignIdLookup(requestContext, getDatabase()).findByUserIdId(userContingentToPrint.getAdmin(), dbConn);
					if (!userContingentToPrint.getOrgId().equals(manager.getOrgId())) {
						Logger.error("UserContingent OrgId "+userContingentToPrint.getOrgId()+" does not equal manager OrgId "+manager.getOrgId());
						throw new WorkflowException("OrgId mismatch of contingent and manager", 500);
					}
					// managerusername is added only when someone else manages the contingent, so a
					// user viewing their own contingent does not see themselves listed as manager.
					if (!session.getSecSignId().getUniqueId().equals(manager.getUniqueId())) {
						responseData.put("managerusername",manager.getSecSignId());
					}
				}
				if (!userContingentToPrint.getOrgId().equals(session.getSecSignId().getOrgId())) {
					Logger.error("UserContingent OrgId "+userContingentToPrint.getOrgId()+" does not equal loggedin secsignid OrgId "+session.getSecSignId().getOrgId());
					throw new WorkflowException("OrgId mismatch of contingent and user", 500);
				}

				if(userContingent == null && !usrCntngntAssign.getConfirmed()){
					responseData.put("invitationpending", true);
				} else {
					responseData.put("usercontingent", true);
					responseData.put("usercontingentid", userContingentToPrint.getId());
					String tenantUserRestris = localize("71000566");
					List<?> packages = packageBl.findPackageDisplayRows(userContingentToPrint.getId(), tenantUserRestris, false, dbConn);
					responseData.put("packages",packages);
					responseData.put("isTenant", OrgManager.isTenant(getOrgId(),dbConn));
					responseData.put("istenantcontingent", userContingent != null ? "true" : "false");
					// demoexpiresat is set only when an active demo package exists, so clients
					// must check demoactive before reading it.
					UsrCntngntPckg demo = ServiceLocator.getInstance().getUserContingentManager().getActiveDemoPackage(session.getSecSignId(), getOrgId());
					responseData.put("demoactive",(demo != null));
					if (demo != null) responseData.put("demoexpiresat",demo.getNotValidAfter());
				}
			}
			return;

		} else if (hasPathSegments() && getPathSegmentCount() == 1 && "managedcontingent".equals(getPathSegment(0))) {
			UserContingent userContingent = userContingentBL.getManagedContingent(session.getSecSignId(), dbConn);
			responseData = new HashMap<>();
			if (userContingent == null) {
				throw new WorkflowException("User '"+session.getLoginName()+"' got no user contingent to manage.",403);
			}

			responseData.put("managerusername",session.getSecSignId().getSecSignId());
			responseData.put("invitecode",userContingent.getInvitecode());
			responseData.put("confirmrequired",userContingent.getConfirmRequired().toString());
			// The same count call with TRUE and then FALSE splits the members into confirmed and
			// unconfirmed users. Both counts are sent as strings.
			responseData.put("numberofusers",String.valueOf(usrCntngntAssignBl.countByContingent(userContingent.getId(), Boolean.TRUE, dbConn)));
			responseData.put("numberofunconfirmedusers",String.valueOf(usrCntngntAssignBl.countByContingent(userContingent.getId(), Boolean.FALSE, dbConn)));
			String msgParam = localize("71000566");
			List<?> packages = packageBl.findPackageDisplayRows(userContingent.getId(), msgParam, false, dbConn);
			responseData.put("packages",packages);
			// A contingent counts as a tenant contingent when it has a tenant id, in contrast with
			// the packages route, which uses findByTenantId.
			responseData.put("istenantcontingent", userContingent.getTenantId() != null ? "true" : "false");
			return;

		} else if (hasParameter("invitecode")) { // if code is in parameters

			//Try to change to invited contingent with invitecode
			String invitecode = getParameter("invitecode");
			if (invitecode != null) { // if code is present
				UserContingent userContingent = new UserContingent();
				userContingent.setInvitecode(invitecode);

				// Try to find contingent of the invite code
				List<UserContingent> results = userContingentBL.findByExample(userContingent, dbConn);
				// The invite code must match exactly one contingent. No match and duplicate
				// matches are both rejected as invalid.
				if (results.size() != 1) {
					throw new WorkflowException("Invitation code is invalid.");
				}
				if (!results.get(0).getOrgId().equals(session.getSecSignId().getOrgId())) {
					Logger.error("UserContingent OrgId "+results.get(0).getOrgId()+" does not equal loggedin secsignid OrgId "+session.getSecSignId().getOrgId());
					throw new WorkflowException("OrgId mismatch of contingent and user", 500);
				}

				// Check if user is assigned in any contingent
				UsrCntngntAssign currentlyAssigned = new UsrCntngntAssign();
				currentlyAssigned.setUserIdID(session.getUserId().getId());
				List<UsrCntngntAssign> results2 = usrCntngntAssignBl.findByExample(currentlyAssigned, dbConn);
				// Only the first assignment found is checked for a missing contingent and for an
				// active demo. The delete below must then remove exactly one row, or the join is
				// aborted before the insert.
				if (!results2.isEmpty()) {
					final UsrCntngntAssign existingUsrCntngntAssign = results2.get(0);
					final UserContingent existingContingent = userContingentBL.findById(existingUsrCntngntAssign.getUserContingentId(), dbConn);
					if (existingContingent == null) {
						Logger.error("UserContingent with ID " + existingUsrCntngntAssign.getUserContingentId() + " was not found for user " + session.getLoginName());
						throw new WorkflowException("Assigned user contingent was not found", 500);
					} else if (hasActiveDemo(existingContingent, packageBl, dbConn)) {
						Logger.warn("User " + session.getLoginName() +  " cannot leave own contingent " + existingContingent.getId() + " by invitation because an active demo package exists.");
						throw new WorkflowException("Cannot leave own contingent while a demo is active.", 403);
					}
					Logger.info("The user is already invited to a signature contingent with ID "+results2.get(0).getId()+". Will leave this contingent to join the contingent with ID "+results.get(0).getId());

					// Leave the current contingent before joining the new one
					long ldelCount = usrCntngntAssignBl.delete(currentlyAssigned, dbConn);
					if (ldelCount != 1) {
						throw new WorkflowException("Can't leave contingent because the delete count is "+ldelCount);
					}
				}

				// Assign user to the contingent
				UsrCntngntAssign usrCntngntAssign = new UsrCntngntAssign();
				usrCntngntAssign.setUserIdID(session.getUserId().getId());
				usrCntngntAssign.setUserContingentId(results.get(0).getId());
				// Contingents that require confirmation store the new member as unconfirmed.
				// Example: confirmRequired=true stores confirmed=false, and the packages route
				// then reports invitationpending.
				usrCntngntAssign.setConfirmed(!results.get(0).getConfirmRequired());
				try {
					usrCntngntAssignBl.insert(usrCntngntAssign, dbConn, false);
				} catch (ServiceException | ValidationException e) {
					throw new WorkflowException("Can't insert user into new contingent", e);
				}
				Logger.info(" User " + session.getSecSignId().getSecSignId() + " has joined the contingent with ID " + results.get(0).getId() + ". ConfirmIsRequired: " + results.get(0).getConfirmRequired());
			}
		}

		// This is a separate if, not part of the else-if chain above. It runs only when no path
		// route returned, and it can run in the same request as an invite-code join.
		if(hasParameter("emailaddresstoinvite")){
			//Get own user contingent
			UserContingent userContingent = userContingentBL.getManagedContingent(session.getSecSignId(), dbConn);
			responseData = new HashMap<>();
			if (userContingent == null) {
				throw new WorkflowException("User '"+session.getLoginName()+"' got no user contingent to manage.",403);
			}

			//Verify Parameter Input
			String addressedMail = getParameter("emailaddresstoinvite");

			//Validate Mail
			if(addressedMail == null || !addressedMail.contains("@")){
				throw new WorkflowException("Given email is not valid",400);
			}

			Logger.debug("Sending invitation email for user contingent of " + session.getLoginName() + " to " + addressedMail);

			//Create url for mail
			String url;
			try {
				// The invite code is URL-encoded so that it survives as a query value in the join
				// link that points back to this page.
				url = getBaseUrl() + "/rest/v2/UserContingent?invitecode="+ URLEncoder.encode(userContingent.getInvitecode(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new WorkflowException("Can't encode url",500, e);
			}

			//send EMail
			Map<String,String> mailreplacements = new HashMap<>();
			// The invite code and the join link each fill two template placeholders, and the
			// sender's SecSign ID fills both the ID and the name placeholders.
			mailreplacements.put("OTP",userContingent.getInvitecode());
			mailreplacements.put("SECSIGNID",session.getSecSignId().getSecSignId());
			mailreplacements.put("USER_NAME",session.getSecSignId().getSecSignId());
			mailreplacements.put("OTP_RETURN_URL",url);
			mailreplacements.put("OTP_LINK",url);

			try {
				boolean mailSent = EmailDelivery.create(EMailPatternKind.INVITATION_TO_SIGNATURE_CONTINGENT,getOrgId()).setRecipient(addressedMail)
						.withParams(mailreplacements).setLanguage(getLanguage()).send(dbConn);

				// send reports failure by returning false as well as by throwing MailException.
				// Both cases become a 500 error.
				if(!mailSent){
					throw new WorkflowException("Can't send email", 500);
				}
			} catch (MailException e) {

				throw new WorkflowException("Can't send email",500, e);
			}

			UsageLogBl usageLogBl = DaoFactory.getDao(UsageLogBl.class);

			// When the client address cannot be determined, the usage log entry stores a null
			// remote address.
			InetAddress remoteAddress = getClientAddress();
			String remoteAdd = null;
			if (remoteAddress != null)
				remoteAdd = remoteAddress.getHostAddress();
			String remoteUserAgent = getRequest().getUserAgent();


			// Records the invitation email as a send-email use of the manager's SecSign ID. A
			// failure to log is reported as 500 even though the email has already been sent.
			SecSignIDUse secSignIDUse = new SecSignIDUse();
			secSignIDUse.setSecSignIdId(session.getSecSignId().getId());
			secSignIDUse.setUseType(SecSignIDUseType.UseType.USE_TYPE_SEND_EMAIL);
			secSignIDUse.setRemoteAddress(remoteAdd);
			secSignIDUse.setResource("/rest/v2/UserContingent");
			secSignIDUse.setUserAgent(remoteUserAgent);


			try {
				usageLogBl.insert(secSignIDUse, dbConn);
			} catch (ServiceException | ValidationException e) {
				throw new WorkflowException("Could not log the sending of an e-mail in the database",500,e);
			}

		}
	}

	@Override
	protected void doPost(RequestContext requestContext, Connection dbConn) throws SQLException, ServiceException, WorkflowException, ValidationException {
		Objects.requireNonNull(session, "Session is null.");
		Objects.requireNonNull(session.getSecSignId(), "LoggedIn SecSign ID in session is null.");
		Objects.requireNonNull(session.getUserId(), "UserId in session is null.");
		Objects.requireNonNull(session.getUserId().getId(), "UserIdId in session is null.");
		// Any path starting with "Manage", in any letter case, requires a managed contingent and
		// gets 403 otherwise. Other Manage paths only perform this check and return empty
		// responseData.
		if(hasPathSegments() && getPathSegmentCount() >= 1 && getPathSegment(0).equalsIgnoreCase("Manage")) {
			UserContingentBl userContingentBL = DaoFactory.getDao(UserContingentBl.class);
			UserContingent userContingent = userContingentBL.getManagedContingent(session.getSecSignId(), dbConn);
			responseData = new HashMap<>();
			if (userContingent == null) {
				throw new WorkflowException("User '"+session.getLoginName()+"' got no user contingent to manage.",403);
			}
			// Only exactly Manage/Confirmswitch calls switchConfirmRequired for the contingent the
			// session's SecSign ID manages.
			if(getPathSegmentCount() == 2 && getPathSegment(0).equalsIgnoreCase("Manage") && getPathSegment(1).equalsIgnoreCase("Confirmswitch")) {
				userContingentBL.switchConfirmRequired(session.getSecSignId(), dbConn);
			}
		} else {
			// Only one action runs per request, in this priority: invitecode, enterowncontingent,
			// leave, regenerateinvitecode. For the boolean flags, only their presence (a non-null
			// result) is tested, not their value.
			String invitecode =  getParameter("invitecode");
			Boolean leave = getBooleanParameter("leave");
			Boolean enterowncontingent = getBooleanParameter("enterowncontingent");
			Boolean regenerateInvitecode = getBooleanParameter("regenerateinvitecode");
			// This path first leaves an existing assignment before inserting the new one, like
			// the invite-code path in populateModel.
			if (invitecode != null) { // if code is present
				UserContingent userContingent = new UserContingent();
				userContingent.setInvitecode(invitecode);

				// Try to find contingent of the invite code
				UserContingentBl userContingentBL = DaoFactory.getDao(UserContingentBl.class);
				List<UserContingent> results = userContingentBL.findByExample(userContingent, dbConn);
				if (results.size() != 1) {
					throw new WorkflowException("Invitation code is invalid.",400);
				}
				if (!results.get(0).getOrgId().equals(session.getSecSignId().getOrgId())) {
					Logger.error("UserContingent OrgId "+results.get(0).getOrgId()+" does not equal loggedin secsignid OrgId "+session.getSecSignId().getOrgId());
					throw new WorkflowException("OrgId mismatch of contingent and user", 500);
				}

				// Passing the target id lets a user rejoin the contingent they are already in even
				// while a demo is active. The demo check there applies only when switching to a
				// different contingent.
				leaveCurrentContingent(results.get(0).getId(), userContingentBL, dbConn);

				// Assign user to the contingent
				UsrCntngntAssignBl usrCntngntAssignBl = DaoFactory.getDao(UsrCntngntAssignBl.class);
				UsrCntngntAssign usrCntngntAssign = new UsrCntngntAssign();
				usrCntngntAssign.setUserIdID(session.getUserId().getId());
				usrCntngntAssign.setUserContingentId(results.get(0).getId());
				usrCntngntAssign.setConfirmed(!results.get(0).getConfirmRequired());
				try {
					usrCntngntAssignBl.insert(usrCntngntAssign, dbConn, false);
				} catch (ServiceException | ValidationException e) {
					throw new WorkflowException("Can't insert user into new contingent: "+e.getMessage(), e);
				}
			} else if(enterowncontingent != null){
				// Check if user has own contingent
				UserContingent currentlyOwned = new UserContingent();
				currentlyOwned.setAdmin(session.getUserId().getId());
				UserContingentBl userContingentBL = DaoFactory.getDao(UserContingentBl.class);
				List<UserContingent> results2 = userContingentBL.findByExample(currentlyOwned, dbConn);
				// The user must administer exactly one contingent. Zero or several matches give
				// 400.
				if (results2.size() != 1) {
					throw new WorkflowException("User is not an admin of a contingent",400);
				}
				if (!results2.get(0).getOrgId().equals(session.getSecSignId().getOrgId())) {
					Logger.error("UserContingent OrgId "+results2.get(0).getOrgId()+" does not equal loggedin secsignid OrgId "+session.getSecSignId().getOrgId());
					throw new WorkflowException("OrgId mismatch of contingent and user", 500);
				}

				leaveCurrentContingent(results2.get(0).getId(), userContingentBL, dbConn);

				// Assign user to own contingent
				UsrCntngntAssignBl usrCntngntAssignBl = DaoFactory.getDao(UsrCntngntAssignBl.class);
				UsrCntngntAssign usrCntngntAssign = new UsrCntngntAssign();
				usrCntngntAssign.setUserIdID(session.getUserId().getId());
				usrCntngntAssign.setUserContingentId(results2.get(0).getId());
				// Entering one's own contingent is always stored as confirmed, regardless of that
				// contingent's confirmRequired setting.
				usrCntngntAssign.setConfirmed(true);
				try {
					usrCntngntAssignBl.insert(usrCntngntAssign, dbConn, false);
				} catch (ServiceException | ValidationException e) {
					throw new WorkflowException("Can't insert user into own contingent", e);
				}
			} else if(leave != null){
				UsrCntngntAssignBl usrCntngntAssignBl = DaoFactory.getDao(UsrCntngntAssignBl.class);
				UsrCntngntAssign usrCntngntAssign = usrCntngntAssignBl.findByUserIdId(session.getUserId().getId(), dbConn);
				// When there is no assignment, the checks are skipped, and the delete below then
				// removes nothing and fails with 500.
				if(usrCntngntAssign != null) {
					UserContingentBl userContingentBl = DaoFactory.getDao(UserContingentBl.class);
					UserContingentPackageDao packageBl = DaoFactory.getDao(UserContingentPackageDao.class);
					final UserContingent userContingent = userContingentBl.findById(usrCntngntAssign.getUserContingentId(), dbConn);
					if (userContingent == null) {
						Logger.error("UserContingent with ID " + usrCntngntAssign.getUserContingentId() + " was not found for user " + session.getLoginName());
						throw new WorkflowException("Assigned user contingent was not found",500);
					} else if(hasActiveDemo(userContingent, packageBl, dbConn)) {
						Logger.warn("User " + session.getLoginName() +  " cannot leave own contingent " + userContingent.getId() + " because an active demo package exists.");
						throw new WorkflowException("Cannot leave own contingent while a demo is active.",403);
					}
				}
				UsrCntngntAssign toDelete = new UsrCntngntAssign();
				toDelete.setUserIdID(session.getUserId().getId());
				// The delete matches on the user id alone and must remove exactly one assignment.
				long deleteCount = usrCntngntAssignBl.delete(toDelete, dbConn);
				if(deleteCount != 1){
					throw new WorkflowException("Can't delete user from contingent because delete count is not 1 but " + deleteCount, 500);
				}
			} else if(regenerateInvitecode != null){
				ServiceLocator.getInstance().getUserContingentManager().regenerateInviteCode(session.getSecSignId());
			}
		}
	}

	@Override
	protected void doDelete(RequestContext requestContext, Connection dbConn) throws SQLException, ServiceException, WorkflowException {
		// DELETE is not supported on this page and is answered with the error from
		// methodNotAllowed.
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder render() {
		// Uses the same case-insensitive "Manage" first-segment test as doPost, so both choose the
		// management view for the same paths.
		if(hasPathSegments() && getPathSegmentCount() >= 1 && getPathSegment(0).equalsIgnoreCase("Manage")) {
			return loadPattern("apps/user-contingents/usercontingentmanage.html");
		} else {
			return loadPattern("apps/user-contingents/usercontingentdetails.html");
		}
	}


	/**
	 * Accepts only tenant orgs, using the cached tenant check, and gives 400 otherwise. The last
	 * argument is true only for the language "de" in any letter case.
	 */
	private final Map<String,Object> getTenantDetails(Long tenantId, final RequestContext rc, Connection dbConn) throws WorkflowException {
		if(!OrgManager.isTenantCached(tenantId)) throw new WorkflowException("Can only get details on a tenant",400);
		return ServiceLocator.getInstance().getUserContingentManager().getTenantUserRestrictions(tenantId, localize("71000566"), "de".equalsIgnoreCase(getLanguage()));
	}

	/**
	 * Removes the current user's existing assignment, if any, before joining the given contingent.
	 */
	private void leaveCurrentContingent(Object targetContingentId, UserContingentBl userContingentBL, Connection dbConn) throws SQLException, ServiceException, WorkflowException {
		// The delete count is not checked here, unlike the leave and invite-code paths in doGet
		// and doPost. An empty lookup returns without changing anything.
		UsrCntngntAssignBl usrCntngntAssignBl = DaoFactory.getDao(UsrCntngntAssignBl.class);
		UsrCntngntAssign currentlyAssigned = new UsrCntngntAssign();
		currentlyAssigned.setUserIdID(session.getUserId().getId());
		List<UsrCntngntAssign> assigned = usrCntngntAssignBl.findByExample(currentlyAssigned, dbConn);
		if (assigned.isEmpty()) {
			return;
		}
		final UserContingent existingContingent = userContingentBL.findById(assigned.get(0).getUserContingentId(), dbConn);
		if (existingContingent == null) {
			// The demo check is skipped when the existing assignment already points at the target.
			// Example: a user in contingent 5 with an active demo who enters contingent 5 again is
			// not blocked, but one entering contingent 7 gets 403.
			throw new WorkflowException("Assigned user contingent was not found", 500);
		} else if (!Objects.equals(assigned.get(0).getUserContingentId(), targetContingentId)
				&& hasActiveDemo(existingContingent, DaoFactory.getDao(UserContingentPackageDao.class), dbConn)) {
			throw new WorkflowException("Cannot leave own contingent while a demo is active.", 403);
		}
		usrCntngntAssignBl.delete(currentlyAssigned, dbConn);
	}

	/**
	 * @param userContingent Expected not null.
	 * @param packageBl Expected not null.
	 * @param dbConn Expected not null.
	 * @return True if the current user administers the given user contingent and it has an active demo package
	 */
	private final boolean hasActiveDemo(@NotNull UserContingent userContingent, @NotNull UserContingentPackageDao packageBl, @NotNull Connection dbConn) throws SQLException {
		Objects.requireNonNull(userContingent, "Cannot check active demo because userContingent is null");
		Objects.requireNonNull(packageBl, "Cannot check active demo because packageBl is null");
		Objects.requireNonNull(dbConn, "Cannot check active demo because dbConn is null");
		// Both conditions must hold: the session user is the contingent's admin and at least one
		// active demo package exists. The admin comparison is done first, so the package query
		// runs only for the admin.
		return session.getUserId().getId().equals(userContingent.getAdmin())
				&& !packageBl.findActiveDemoPackages(userContingent.getId(), dbConn).isEmpty();
	}
}
