/*
 * Handles the request that starts a login from a posted username. POST looks the user up, resumes
 * an already authenticated session, lists the active user directories, checks the user's status
 * and directory membership, and then keeps, replaces or creates a login session before asking it
 * for the next login step. When no login method is set up it switches to an enrollment session.
 * DELETE ends the current session, and GET is always refused. The inherited session, responseData
 * and cookies carry the result to later steps, and checkLoginMethods and
 * notifyAdminLoginPermission serve only the enrollment branch.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserStatus;

public class LoginStartStep extends LoginStepBase implements LoginStep {
	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return LOGIN_SESSION_TYPES;
	}

	@Override
	protected void doGet(RequestContext context, Connection conn) throws WorkflowException {
		throw methodNotAllowed();
	}

	@Override
	protected void doPost(RequestContext context, Connection conn) throws SQLException, ServiceException, WorkflowException {
		// check the SecSign ID state
		String username = getParameter(new String[]{"username"});
		// A missing username aborts before any lookup, session change or response data is written.
		if (null == username) {
			throw new NullPointerException("Cannot start login. Username is null.");
		}

		Logger.info("Login: Start login for: " + username);

		Exception loginError = null;
		boolean localpw = false;
		boolean userbodyEntered = true;
		boolean ldapLogin = false;
		String message = null;
		Long requestOrgId = getOrgId();
		// The lookup uses the lower-cased, trimmed name (" Alice " becomes "alice"), while the
		// directory checks, logs and session names below use the username exactly as posted.
		SecSignID secSignId = findSecSignId(username.toLowerCase().trim(), requestOrgId, false, true, context, conn);
		// When the user's record lies in another organisation and OrgManager.isTenantOf accepts
		// that pair, the user's organisation replaces the request's one for the directory lookup
		// and the admin notification below.
		if (null != secSignId && !requestOrgId.equals(secSignId.getOrgId()) && OrgManager.isTenantOf(secSignId.getOrgId(), requestOrgId, conn)) {
			requestOrgId = secSignId.getOrgId();
		}

		String redirectTarget = getRedirect();
		LoginSession currentLoginSession = null;
		// A tenant URL already stored in a login session overrides the request's redirect; it is
		// written back to the session at the end.
		if (session instanceof LoginSession) {
			currentLoginSession = (LoginSession) session;
			String encryptedTenantUrl = currentLoginSession.getTenantUrl();
			if (StringUtils.isNotBlank(encryptedTenantUrl)) {
				redirectTarget = encryptedTenantUrl;
			}
		}
		if (StringUtils.isNotBlank(redirectTarget)) {
			Logger.info("Login: Redirect is: " + redirectTarget);
		}

		// if authenticated, resume session
		BaseSession currentSession = getSession();
		// An authenticated session returns before any status or directory check: with a login
		// session and SSO allowed, the SSO result is merged in; otherwise the response holds only
		// a sendredirect, to the redirect target or the default URL.
		if (null != currentSession && currentSession.isAuthenticated()) {
			if (currentLoginSession != null && LoginSession.isSsoAllowed()) {
				String appToken = resolveNextStepUrl(currentLoginSession.getTenantUrl(), true, context, conn);
				responseData.putAll(currentLoginSession.loginWithSso(appToken, this, conn));
			} else {
				responseData.clear();
				if (StringUtils.isNotBlank(redirectTarget)) {
					responseData.put("sendredirect", redirectTarget);
				} else {
					responseData.put("sendredirect", DefaultRedirect.getUrl());
				}
			}
			return;
		}

		// The SSO-enabled setting doubles as permission for the local password fallback at the
		// end, and the error-visible setting decides whether real error texts reach the client.
		boolean allowOldLocalAsFallback = LocalizerFactory.getLocalizer(getOrgId()).getDashboardSettings().isSsoEnabled();
		boolean showVerboseErrors = LocalizerFactory.getLocalizer(getOrgId()).getDashboardSettings().isErrorVisible();
		ExtLdapDirSqlDao ldapDirDao = new ExtLdapDirSqlDao(context, getDatabase());
		List<LdapAccount> ldapDirs = ldapDirDao.findDirectories(3, requestOrgId, conn);
		// Each directory is keyed by its id as text and shows its display name, or its name when
		// that is blank; for example, id 7 named "Corp" with no display name gives adList {"7":
		// {id: 7, name: "Corp"}}.
		if (ldapDirs != null && !ldapDirs.isEmpty()) {
			responseData.put("adPresent", Boolean.valueOf(true));

			Map<String, Object> adList = new HashMap<>();
			for (LdapAccount jLDAP : ldapDirs) {
				Map<String, Object> ldapDirMap = new HashMap<>();
				ldapDirMap.put("id", jLDAP.getId());
				String profileLink = jLDAP.getSettings().getDisplayName();
				if (StringUtils.isBlank(profileLink)) {
					profileLink = jLDAP.getName();
				}
				ldapDirMap.put("name", profileLink);
				adList.put(jLDAP.getId().toString(), ldapDirMap);
			}

			responseData.put("adList", adList);
		}
		// Any exception from the directory or status checks is caught below: its message becomes
		// the error, localpw is set and the exception is kept for the session.
		try {
			LdapAccount dir = null;
			if (ldapDirs != null && !ldapDirs.isEmpty()) {
				Iterator<LdapAccount> ds = ldapDirs.iterator();
				while (ds.hasNext()) {
					LdapAccount directory = ds.next();
					// The first directory that contains the user wins; when none does, ldapLogin
					// stays false and dir stays null.
					ldapLogin = directory.containsUser(username);
					if (ldapLogin) {
						dir = directory;
						Logger.info("Login: The user '" + username + "'was found in at least one of the active user directories. This login could be an ldap login.");
						break;
					}
				}
			}

			if (secSignId != null) {
				// username in db
				int userStatus = getEmailValidator().getUserStatus(secSignId, conn);
				// Only status 2 and the blocked status produce a message; any other status leaves
				// message null and the login goes on.
				if (userStatus == 2) {
					message = localize("60001251");
				} else if (userStatus == EmailValidator.STATUS_BLOCKED) {
					message = localize("60001253");
				}

				if (StringUtils.isNotBlank(message)) {
					Logger.info("Login: The user '" + username + "' is " + UserStatus.getUserStatusAsString(userStatus) + " and thus won't be able to log in.");
				}
			} else {
				Logger.info("User '" + username + "' does not exist locally in the SecSign ID Server.");
				// An unknown local user found in a directory continues under the directory's
				// resolved name, which later names the new session. Otherwise the clear drops the
				// adPresent and adList entries added above.
				if (ldapDirs != null && !ldapDirs.isEmpty()) {
					if (ldapLogin) {
						username = dir.resolveUserName(username);
					} else {
						Logger.info("User doesn't exist locally or in any active LDAPs for dashboard logins. Username: " + username);
						message = localize("60001252");
						responseData.clear();
					}
				} else {
					// local user doesn't exist and no LDAP connected
					Logger.info("User doesn't exist locally and there is no active LDAP for dashboard logins. Username: " + username);
					message = localize("60001252");
				}
			}
		} catch (Exception e) {
			message = e.getMessage();
			Logger.error(e, "Login: Won't be able to login '" + username + "' as an error occured: " + message);
			localpw = true;
			loginError = e;
		}
		// Because && binds first, the real message is shown when errors are verbose, or when it is
		// the status-2 text and passwords are hidden. Otherwise the generic text appears only
		// without the fallback. Any message forces localpw.
		if (StringUtils.isNotBlank(message)) {
			if (showVerboseErrors || localize("60001251").equals(message) && LocalizerFactory.getLocalizer(getOrgId()).getDashboardSettings().isPasswordHidden()) {
				responseData.put("errormsg", message);
			} else if (!allowOldLocalAsFallback) {
				responseData.put("errormsg", localize("60001249"));
			}
			localpw = true;
		}

		String previousUsername = null;
		if (null != currentLoginSession) {
			previousUsername = currentLoginSession.getUserName();
		}
		// A session left by a different username is closed. An enrollment session may hand over a
		// method-setup session, which is kept only while active, so a null here makes a new
		// session get created. The same username with a prepared forward target just repeats that
		// redirect.
		if (null != previousUsername) {
			if (!username.equals(previousUsername)) {
				Logger.info("Login: Found an old login session that belongs to a different username ' " + previousUsername + "'. The old session will be ended and a new will be started for " + username);
				currentLoginSession.close();

				if (currentLoginSession instanceof EnrollmentSession) {
					LoginSession forwardSession = ((EnrollmentSession) currentLoginSession).forwardToMethodSetup();
					if (null != forwardSession) {
						currentLoginSession = forwardSession;
					}
				}

				if (!currentLoginSession.isActive()) {
					currentLoginSession = null;
				}
			} else if (currentLoginSession.isPrepared() && StringUtils.isNotBlank(currentLoginSession.getForwardTarget())) {
				// user entered their username in a 2nd tab while login session is already underway:
				// forward to the correct page and do nothing else.
				currentLoginSession.addLoginStep("Login: User entered their username in a 2nd tab while the login session was already in progress. Will forward again: " + currentLoginSession.getForwardTarget());
				responseData.put("sendredirect", currentLoginSession.getForwardTarget());

				return;
			}
		}

		LoginSession loginSession;
		if (null != secSignId) {
			// An OpenID Connect handler keeps its session, so the authorization parameters it
			// holds survive; any other case gets a type-14 session built from the current one.
			if (currentLoginSession instanceof OidcLoginHandler) {
				// an OpenID Connect authorization's login session goes on with the user
				currentLoginSession.setUserName(secSignId.getName());
				session = currentLoginSession;
			} else {
				session = createSession(currentLoginSession, secSignId.getName(), 14, false);
			}
			loginSession = (LoginSession) session;
			// initialize login handler to prepare current step set
			boolean setupValid = loginSession.startLoginSession(secSignId, this, context, conn);
			if (!setupValid && !ldapLogin) {
				Logger.info("Login: The user '" + secSignId.getName() + "' has no login methods set up. Determining further steps.");
				session = createSession(null, secSignId.getName(), 16, false);
				EnrollmentSession enrollmentSession = (EnrollmentSession) session;
				enrollmentSession.startLoginSession(secSignId, this, context, conn);

				// The replaced login session is closed when it is a plain LoginSession or an
				// enrollment session. Other subclasses receive the failure report instead, and a
				// cookie with default settings is added.
				if (loginSession.getClass().equals(LoginSession.class) || loginSession instanceof EnrollmentSession) {
					loginSession.close();
				} else {
					enrollmentSession.reportLoginFailure(loginSession);

					addCookie(LoginSession.createDefaultSettings());
				}

				// From here, loginSession is the enrollment session, so the flags and cookie below
				// apply to it.
				loginSession = (LoginSession) session;

				boolean setupOk = checkLoginMethods(enrollmentSession, secSignId, context, conn);

				// With no usable method, the enrollment session is closed and the admin is
				// notified. The errormsg is set in finally, so the client sees it whether or not
				// the mail went out, and mail errors are only logged.
				if (!setupOk) {
					// no usable login method -> notify the admin
					enrollmentSession.close();
					try {
						notifyAdminLoginPermission(secSignId, requestOrgId, context, conn);
					} catch (WorkflowException | ServiceException | MailException e) {
						Logger.error(e, "Login: An error occured when trying to notify the admin, that the user '" + secSignId.getName() + "' cannot login due to the current set up of permissions.");
					} finally {
						responseData.put("errormsg", "An error occured. Please try again later or contact your admin.");
					}
				}

				responseData.put("enrollment", Boolean.TRUE);
			} else if (!setupValid && ldapLogin) {
				Logger.info("Login: The user's '" + username + "' session isn't fully functional in that none of the allowed login methods are set up. But they also exist in a connected LDAP. This is likely a password-only login as in that case the password will be stored in the LDAP and not locally.");
			}
		} else {
			// Without a user record, an existing session is reused as it stands. Otherwise a new
			// type-14 session is made, with no username when an error occurred.
			if (null == session) {
				// user CAN be null in the event of login error
				if (localpw) {
					session = createSession(null, null, 14, true);
				} else {
					session = createSession(null, username, 14, true);
				}
			}
			loginSession = (LoginSession) session;
		}
		loginSession.setUserFound(null != secSignId);

		// Only a found user whose status produced a message is locked, for example a blocked user;
		// an exception leaves loginError set and so prevents the lock.
		loginSession.setLocked(null != secSignId && localpw && loginError == null);

		addCookie(loginSession.getCookie());

		loginSession.setPasswordSetupPending(localpw);
		loginSession.setLoginError(loginError);
		if (StringUtils.isNotBlank(redirectTarget)) {
			loginSession.setTenantUrl(redirectTarget);
		}

		if (loginSession.isActiveMethodSecondFactor()) {
			responseData.put("localpw", Boolean.TRUE);
		}

		if (loginSession.isPrepared() && !loginSession.hasMultipleLoginMethods()) {
			responseData.put("nomethodchange", Boolean.TRUE);
		}

		// The next step is resolved only without an error and when local login is enabled, no
		// directory exists, or the session needs method set-up. Other directory users get only the
		// directory list from this method.
		if ((isFeatureEnabled("localLogin") || null == ldapDirs || ldapDirs.isEmpty() || loginSession.needsLoginMethodSetup()) && !localpw) {

			if (null != ldapDirs && !ldapDirs.isEmpty() && loginSession.hasAllowedLoginMethods()) {
				Logger.info("Login: Force a local login, i.e. username and password will be checked by the SecPKI Server itself, not by an LDAP server.");
			}

			responseData.putAll(loginSession.resolveNextLoginStep(null, null, null, this, context, conn));
		}

		// In the fallback, a type-18 session is built on the current one with password-only flags,
		// and its next step is merged into the response.
		if (localpw && allowOldLocalAsFallback) {
			session = createSession(session, username, 18, true);
			loginSession = (LoginSession) session;

			loginSession.loadTrustedDeviceSettings();
			responseData.put("nomethodchange", Boolean.TRUE);
			responseData.put("localpw", Boolean.TRUE);
			responseData.putAll(loginSession.resolveNextLoginStep(null, null, null, this, context, conn));
		}
	}

	/**
	 * Checks whether the user has at least one usable login method. If so, the enrollment session is forwarded to it.
	 * @param loginSession The enrollment session of the user.
	 * @param secSignId The configured SecSignID on the server.
	 * @param context The request context.
	 * @param conn The database connection.
	 * @return true if a usable login method was found, false otherwise
	 * @throws WorkflowException If the login method can't be determined
	 * @throws SQLException If database error occurs
	 */
	private static boolean checkLoginMethods(EnrollmentSession loginSession, SecSignID secSignId, RequestContext context, Connection conn) throws WorkflowException, SQLException {
		// check for Password as allowed
		if (BooleanUtil.isTrue(secSignId.getPasswordAllowed()) && loginSession.getActiveLoginMethod() == LoginMethod.PASSWORD) {
			// An allowed password that is already the active method counts as usable without
			// forwarding the session.
			return true;
		}

		// A verified e-mail forwards to the already active method and requires the password step.
		if (loginSession.isEmailVerified()) {
			loginSession.forwardToLoginMethod();
			loginSession.requiresPasswordStep();
			return true;
		} else {
			// check for already used and valid & allowed login methods
			Long method = loginSession.getActiveLoginMethodId(context, conn);
			// A previously used method counts only if the validator still accepts its code for
			// this user.
			if (null != method && getEmailValidator().checkLoginMethod(secSignId, method.intValue(), conn)) {
				loginSession.forwardToLoginMethod();
				loginSession.selectLoginMethod(LoginMethod.fromCode(method));
				loginSession.requiresPasswordStep();
				return true;
			}

			// no? ok check for allowed and valid mailotps then
			boolean mailOtpAllowed = EmailValidator.isMailOtpAllowed(secSignId);
			boolean hasMailOtp = getEmailValidator().hasMailOtp(secSignId, conn);
			// Mail OTP is the last resort and needs both permission and a stored OTP address.
			if (mailOtpAllowed && hasMailOtp) {
				loginSession.forwardToLoginMethod();
				loginSession.selectLoginMethod(LoginMethod.MAIL_OTP_WITH_PW);
				loginSession.requiresPasswordStep();
				return true;
			}
		}

		// still no? okay, then just give up, no valid method was found
		return false;
	}

	/**
	 * If a user with no valid login methods wants to log into the dashboard and has insufficient permissions this method will be used to notify the admin about it.
	 *
	 * @param secSignId the secSignId with missing permissions
	 *
	 * @throws WorkflowException
	 *   if the e-mail can't be sent
	 */
	private final void notifyAdminLoginPermission(SecSignID secSignId, Long orgId, RequestContext context, Connection conn) throws WorkflowException, ServiceException, MailException {
		String userName = secSignId.getName();
		// The recipient is the server's configured mail alert address, not the user.
		String adminName = context.getServerSettings().getMail().getAlertRecipient();

		if (!EmailDelivery.create(EMailPatternKind.LOGIN_PERMISSION_MUST_BE_CHECKED, orgId)
				.withParam("SECSIGNID", userName)
				.withParam("USER_NAME", userName)
				.setRecipient(adminName)
				.send(conn)) {
			// A failed send becomes a WorkflowException with code 500, which the enrollment branch
			// catches and logs.
			throw new WorkflowException("Can't reset password because the email can't be sent", 500);
		}
	}

	@Override
	protected void doDelete(RequestContext context, Connection conn) throws ServiceException {
		// Without a session there is nothing to end, and the request succeeds silently.
		if (null != session) {
			Long orgId = getOrgId();
			Long sessionOrgId = session.getOrgId();

			// A login session with an organisation is ended regardless of the request's
			// organisation. Any other session is ended only when the organisations match or are
			// tenant-related, and is otherwise left untouched.
			if (sessionOrgId != null && session instanceof LoginSession) {
				session.logout(context, conn);
				session.close();
			} else if (BooleanUtil.isEqual(orgId, sessionOrgId) || OrgManager.isTenantOf(sessionOrgId, orgId, conn)) {
				session.logout(context, conn);
				session.close();
			}
		}
	}
}
