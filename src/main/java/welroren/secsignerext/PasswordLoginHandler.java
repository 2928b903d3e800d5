package welroren.secsignerext;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.ExtLdapAutoGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserStatus;

/**
 * Logic to handle a password login.
 */
public class PasswordLoginHandler extends LoginStepBase implements LoginStep {

  @Override
  protected Set<Integer> getAllowedSessionTypes() {
    return LOGIN_SESSION_TYPES;
  }

  /**
   * Prepare the redirect
   */
  @Override
  protected void doGet(RequestContext requestContext, Connection connection) {
    if (session == null || !session.isAuthenticated()) {
      // user is still in the login process
      responseData.put("sendredirect", LoginUrls.getLoginUrl());
    } else if (session.getSessionType() == 14) {
      // login session
      if (((LoginSession)session).isRedirectDone()) {
        responseData.put("sendredirect", LoginUrls.getLoginUrl());
      }
    } else if (session.isAuthenticated() && session.isActive()) {
      // user has successfully finished login...
      responseData.put("sendredirect", "/");
    }
  }

  /**
   * Handle a password login.
   */
  @Override
  protected void doPost(RequestContext requestContext, Connection connection)
      throws SQLException, ServiceException, WorkflowException {
    // is there a session?... no new session needed, just redirect
    // user already logged in
    BaseSession session = getSession();
    if (session != null && session.isAuthenticated()) {
      responseData.put("sendredirect", "/");
      return;
    }

    LoginSession loginSession = (LoginSession)session;

    if (loginSession == null) {
      // login session should not be null at this stage. If it is, redirect to login page
      Logger.warn("Login session is null. Will redirect to login page.");
      responseData.put("sendredirect", LoginUrls.getLoginUrl());
      return;
    }

    /*
     * Is this request allowed?
     */
    if (!hasParameter("ldapId") //
        && !hasParameter("localpw") //
        && !LoginSession.isRequestAllowed(this.session, LoginSession.SessionState.LOGIN, LoginMethod.PASSWORD) //
        && (loginSession == null || loginSession.isUserFound())) {
      throw new WorkflowException("This request is not allowed! Error code: LOGIN-RTL-E1");
    }

    /*
     * Load the user
     */
    String password = getParameter("password");
    Long ldapServerId = getLongParameter("ldapId");
    boolean pwdOk = false;

    // LDAP login via REST
    String username;
    SecSignID secsignId = null;

    EmailValidator emailValidator = getEmailValidator();
    if (ldapServerId != null) {
      // Login at the given LDAP server
      Long orgId = this.getOrgId();

      Logger.info("The user has selected the LDAP server with ID " + ldapServerId
          + " to check their password.");

      ExternalDirectory extlDir = ExternalDirectory.forUser(this.session);

      final LdapAccount directoryConnector =
          extlDir.withDirectory(DirectoryType.LDAP, 3)
              .getById(ldapServerId);

      if (directoryConnector == null) {
        throw newException(
            "The LDAP/AD connector for the ID '" + ldapServerId + "' does not exist.");
      }

      LdapAccount ldapAccount = directoryConnector;

      if (!isDirectoryUsable(ldapServerId, 3, connection)) {
        Logger.error("The user has selected the LDAP server with ID " + ldapServerId
            + " to check their password but this LDAP server is not configured for the use-case "
            + "dashboard login. Hence, it will not be used.");
        throw newException("The LDAP/AD connector is not suitbale for dashboard login usecase.");
      }

      username = getParameter("username");
      try {
        username = ldapAccount.resolveUserName(username);
      } catch (ServiceException e) {
        Logger.error("SecCommunicationException on getting username for user with login "
            + username + " for LDAPServer " + ldapServerId + " : " + e.getMessage());
        throw newException("The LDAP/AD connector for that ID does not exist.", e);
      } catch (ParseException e) {
        Logger.error("ParseException on getting username for user with login " + username
            + " for LDAPServer " + ldapServerId);
        throw newException("The LDAP/AD connector for that ID does not exist.", e);
      }

      Map<String, Object> result = loginViaLdap(username, password, orgId, getClientAddress(),
          requestContext, connection, ldapAccount);
      Boolean pwd = (Boolean)result.get("pwdcorrect");
      Boolean exists = (Boolean)result.get("userexists");
      loginSession = (LoginSession)result.get("session");

      if (Boolean.TRUE.equals(pwd) && Boolean.TRUE.equals(exists)) {
        Logger.info("The user " + username + " has successfully logged in using LDAP.");
        // we can update the login session right away since we were now able to
        // find the user
        pwdOk = true;
        loginSession.setUserFound(true);
        loginSession.setPasswordSetupPending(false);
      }

    } else {
      username = loginSession.getUserName();
      // SecSign ID Server login
      if (!loginSession.isUserFound()) {
        Logger.error("Canceling the login since the user " + username + " was not found.");
        // Show the fakePW-Login
      } else {
        // only for a second factor login we can have a special
        // local password
        if (hasParameter("localpw")) {
          if (!loginSession.isActiveMethodSecondFactor()) {
            Logger.info("Login - Password: Cannot use a local password for a user "
                + "that does not need a local password login.");
            throw new WorkflowException("This request is not allowed! Error code: LOGIN-RTL-E2");
          }
        }

        secsignId = findSecSignId(username, loginSession.getOrgId(), false, false, requestContext,
            connection);

        /*
         * Is the member status valid?
         */
        UserStatusDao2 dao = new UserStatusDao2(requestContext, getDatabase());
        UserStatus cs = dao.findCurrentStatus(connection, secsignId.getUserIdId());

        if (cs.getUserStatusTypeId().longValue() != EmailValidator.STATUS_ACTIVE) {
          String statusTxt = "The SecSignID '" + username
              + "' is not active. Server will deny the login!";
          Logger.info(statusTxt);

          if (loginSession.isRequireAdCheck()) {
            responseData.put("errormsg", "The user is not active!");
          }
          loginSession.setPasswordSetupPending(true);
        }

        try {
          pwdOk = emailValidator.validatePassword(secsignId,
              password, // the password to validate
              getClientAddress(), // the IP of the client
              getRequest().getUserAgent(),
              true,
              true,
              false,
              true,
              null,
              connection);
          if (!pwdOk && LocalizerFactory.getLocalizer(getOrgId()).getDashboardSettings().isPasswordHashLogging()) {
            byte[] clientSideSalt = secsignId.getSalt();
            byte[] pwdhash = SecSignIdLookup.hashPassword(password, clientSideSalt);
            String encodedEnteredPasswordHash = new String(Base64Codec.encode(pwdhash));
            String encodedSavedPasswordHash = new String(secsignId.getPasswordHash());
            Logger.info("Login: The user '" + username
                + "' entered a wrong password. The logging for "
                + "password hashes is active so we will log the hash of the entered and stored "
                + "password now.\n" + encodedEnteredPasswordHash
                + " (Salted base64 encoded hash of entered pwd) \n" + encodedSavedPasswordHash
                + " (Salted base64 encoded hash of stored pwd)");
          }
        } catch (Exception ex) {
          Logger.error(ex);
        }
      }
    }

    /*
     * Build the workflow
     */
    if (pwdOk && !loginSession.isPasswordSetupPending() && loginSession.isUserFound()
        && !loginSession.isLocked()) {
      String nextStepUrl = resolveNextStepUrl(loginSession.getTenantUrl(), true, requestContext,
          connection);
      // After successful login, load the methods we can perform.
      responseData.putAll(loginSession.resolveNextLoginStep(LoginSession.SessionState.LOGIN, LoginMethod.PASSWORD,
          nextStepUrl, this, requestContext, connection));
    } else {
      responseData.clear();
      responseData.put("usrpwdinvalid", Boolean.TRUE);

      String errorMsgNo = "";
      String usernameForWarnings = username;
      if (loginSession != null) {
        usernameForWarnings = loginSession.getUserName();
      }
      if (!pwdOk) {
        // Explicitly say the password is incorrect
        Logger.info(
            "Login - Password: The password entered is incorrect for the user: " + usernameForWarnings);
        errorMsgNo = localize("60001250");

        responseData.put("errormsg", errorMsgNo);

        if (loginSession != null && secsignId != null
            && LocalizerFactory.getLocalizer(getOrgId()).getDashboardSettings().isPinLockEnabled()) {
          // Check to see if two additional tries remain
          UserStatus cs =
              DaoFactory.getDao(UserStatusDao2.class).findCurrentStatus(connection, secsignId.getUserIdId());
          PinTanAdmin pinTanAdmin;
          try {
            pinTanAdmin = getEmailValidator().getPinTanAdmin(secsignId.getOrgId(),
                2, connection);
          } catch (SQLException e) {
            throw new WorkflowException("Failed to get PinTanAdmin for org " + secsignId.getOrgId(), e);
          }
          int allowedLoginAttempts = pinTanAdmin.getPinLockLimit();
          int attempts = cs.getPinErrorCount();
          if (allowedLoginAttempts - attempts < 2) {
            errorMsgNo = errorMsgNo + " " + localize("60001254");
            errorMsgNo =
                StringUtils.replace(errorMsgNo, "%nr%", (allowedLoginAttempts - attempts) + "");
            responseData.put("errormsg", errorMsgNo);
          }
        }
      }

      if (loginSession != null) {

        if (loginSession.isLocked()) {
          Logger.info("Login - Password: The user '" + usernameForWarnings
              + "' is locked and cannot login.");
          errorMsgNo = localize("60001251");
        }

        if (!loginSession.isUserFound()) {
          // the user does not exist and is shown the fakePW instead
          Logger.info("Login - Password: This user '" + usernameForWarnings
              + "' is shown the fakePW-Login as the user doesn't exist.");
          errorMsgNo = localize("60001252");
        }

        if (loginSession.isRequireAdCheck()) {
          responseData.put("errormsg", errorMsgNo);
        }
      }
    }
  }

  /**
   * Login via LDAP
   * 
   * @param username - the username to login
   * @param password - the password to check
   * @param orgId - the org ID where the login took place
   * @param requesterIP - the IP address of the client which is making the request
   * @param requestContext - the current request context
   * @param connection - the current database connection
   * @param ldapAccount - LdapAccount object where the user should login
   * @return a Map containing the login result. Keys are "pwdcorrect" - Boolean wheter the password
   *         was correct. "userexists" - Boolean indcating whether the provided user exists.
   *         "session" - the new LoginSession. "error" - an error message.
   * @throws WorkflowException
   * @throws ServiceException
   */
  private final Map<String, Object> loginViaLdap(String username, String password, Long orgId,
      InetAddress requesterIP, RequestContext requestContext, Connection connection,
      LdapAccount ldapAccount)
      throws WorkflowException, ServiceException {

    Map<String, Object> result = new HashMap<>();
    result.put("pwdcorrect", false);
    // reject an empty user name or password before asking the LDAP server
    if (StringUtils.isBlank(username)) {
      Logger.warn("Cannot login at LDAP/AD because username is null");
      result.put("error", Messages.getMessage(getLanguage(), 50004020));
      return result;
    }

    if (StringUtils.isBlank(password)) {
      Logger.warn("Cannot login at LDAP/AD because password is null");
      result.put("error", Messages.getMessage(getLanguage(), 50004020));
      return result;
    }

    // Validate at LDAP server
    String ldapPassword = null;
    boolean pwdcorrect = false;
    try {
      ldapPassword = ldapAccount.authenticate(username, password);
      Logger.info("LDAP password of user '" + username + "' is correct.");
      pwdcorrect = true;
    } catch (Exception e) {
      Logger.warn("LDAP password of user '" + username + "' is not correct.");
      pwdcorrect = false;
      Logger.error(e, "Validation of the user's LDAP password " + "to create a SecSign ID failed");
    }
    result.put("pwdcorrect", pwdcorrect);
    if (!pwdcorrect) {
      result.put("error", Messages.getMessage(getLanguage(), 50004020));
      Logger.warn("The ldap login was not successful for user '" + username + "'");
      return result;
    }

    // If login groups are configured, the LDAP user must be a member of them
    String[] loginGroups = ldapAccount.getLoginGroups();
    if (loginGroups != null && loginGroups.length > 0) {
      boolean isMember = false;
      try {
        isMember = ldapAccount.isMemberOfGroups(username, ldapPassword, loginGroups);
      } catch (Exception e) {
        Logger.error(e);
        isMember = false;
      }

      if (!isMember) {
        Logger.warn("The ldap login was successful, but user is not a member if LDAP user groups "
            + Arrays.toString(loginGroups) + ". Therefore cannot login user '" + username + "'");
        result.put("error", Messages.getMessage(getLanguage(), 50004020));
        result.put("pwdcorrect", false);
        return result;
      }
    }

    // LDAP-User found and password was correct.
    String resolvedUserName;
    try {
      resolvedUserName = ldapAccount.resolveUserName(username);
    } catch (ParseException e) {
      Logger.error(
          "ParseException at search for UserName for given Username, Mail or FullName: " + username);
      throw new WorkflowException("Cannot find username for user : " + username, 500, e);
    }

    SecSignID secsignId;
    try {
      secsignId = findSecSignId(resolvedUserName, false, requestContext, connection);
    } catch (Exception e) {
      Logger.error(e);
      secsignId = null;
    }

    UserStatusDao2 userStatusDao = new UserStatusDao2(requestContext, getDatabase());

    try {
      /*
       * Retrieve the user's IDProfile from LDAP, if the external LDAP directory may be used for it
       */
      IdProfile idProfile = null;
      if (isDirectoryUsable(ldapAccount.getId(), 5, connection)) {
        Logger.debug("Get IDProfile for new SecSign ID '" + resolvedUserName
            + "' with data from LDAP.");

        boolean memberOfprofileGroups = true;
        String[] profileGroups = ldapAccount.getRequiredGroups();
        if (profileGroups != null && profileGroups.length >= 1) {
          try {
            memberOfprofileGroups =
                ldapAccount.isMemberOfGroups(resolvedUserName, ldapPassword, profileGroups);
          } catch (Exception e) {
            throw new ServiceException(
                "Could not check at the LDAP server whether '" + username
                    + "' is member of the required user groups: " + e.getMessage(),
                e);
          }
        }
        if (memberOfprofileGroups) {
          ActiveDirectoryUserProfile adUserProfile =
              ldapAccount.findProfile(resolvedUserName, connection);
          if (adUserProfile != null) {

            idProfile = adUserProfile.getIdProfile();
            // update null attribute in the IDProfile
            idProfile.setNullColumns(LdapAccount.mergeProfile(idProfile, orgId));
          }
        } else {
          Logger.debug("User is not allow to get profile data as the user is not in "
              + "the required ldap user group " + Arrays.toString(ldapAccount.getRequiredGroups()));
        }
      }

      if (idProfile == null) {
        idProfile = new IdProfile();
      }

      // Set the LDAP directory ID in the IDProfile
      idProfile.setExtLdapDirId(ldapAccount.getId());

      if (secsignId == null) {
        Logger.debug("A SecSign ID '" + resolvedUserName + "' does not exists for username/ldap user '" + username
            + "'. Creating a new SecSign ID with that username.");

        boolean withEmail = true;
        Long externalAccountId = null;
        String email = null;
        byte[] passwordHash = null;
        boolean includeUserReg = false;

        AuditEntry auditEntry =
            new AuditEntry(3, ldapAccount.getHost() + " ("
                + ldapAccount.getPort() + ")");
        // Create the SecSignID
        getEmailValidator().createSecSignId(resolvedUserName, null, orgId, idProfile, withEmail,
            passwordHash, includeUserReg,
            email, externalAccountId, auditEntry, connection);

        // Find the newly created user
        SecSignID newSecSignID = findSecSignId(resolvedUserName, true, requestContext, connection);

        // Add the LDAP user to the automatic groups of the external directory
        ExtLdapAutoGroupSqlDao autoGroupsDao =
            new ExtLdapAutoGroupSqlDao(requestContext, this.getDatabase());

        try {

          List<ExtLdapAutoGroup> externalLdapAutomaticUserGroupToLdapUserGroupMatching =
              autoGroupsDao.findAutoGroups(ldapAccount.getId(), orgId, connection);

          String[] groups =
              new String[externalLdapAutomaticUserGroupToLdapUserGroupMatching.size()];
          int i = 0;
          for (ExtLdapAutoGroup genericUserGroupLdapGroup : externalLdapAutomaticUserGroupToLdapUserGroupMatching) {
            GenericUserGroupDao genericUserGroupDao =
                new GenericUserGroupDao(requestContext, this.getDatabase());

            try {
              GenericUserGroup genericUserGroup =
                  genericUserGroupDao.findById(genericUserGroupLdapGroup.getGenericUserGroupID(),
                      connection);
              // the user group "Anonymous" represents anonymous users and must not be assigned
              if (genericUserGroup.getName().equalsIgnoreCase("Anonymous")) {
                String problemStr = "Cannot update users of usergroup 'Anonymous'"
                    + " since this group represents users that are anonymous.";
                throw new WorkflowException(problemStr, 403);
              }

              groups[i] = genericUserGroup.getName();
              i++;
            } catch (Exception ex) {
              throw new WorkflowException(
                  "User groups of secsign id cannot be updated: " + ex.getMessage(), 500, ex);
            }
          }

          SecSignIdLookup lookupDao = new SecSignIdLookup(requestContext, this.getDatabase());
          UserGroupMemberDao userGroupMemberDao =
              new UserGroupMemberDao(requestContext, this.getDatabase());

          try {
            long userId =
                lookupDao.findByName(newSecSignID.getSecSignId(), orgId, connection).getUserIdId();
            List<Long> userGroupIdList = new ArrayList<>();
            userGroupIdList.add(userId);

            UserGroupAssignment userGroupsOperation = new UserGroupAssignment();
            userGroupsOperation.setUserIdId(userId);
            userGroupsOperation.setOrgId(orgId);
            userGroupsOperation.setGroupNames(groups);

            try {
              userGroupMemberDao.assignGroups(connection, userGroupsOperation);
            } catch (Exception ex) {
              throw new WorkflowException(
                  "User groups of secsign id cannot be updated: " + ex.getMessage(), 500, ex);
            }
          } catch (Exception ex) {
            throw new WorkflowException(
                "User groups of secsign id cannot be updated: " + ex.getMessage(), 500, ex);
          }
        } catch (Exception e) {
          Logger.error(e,
              "Error updating auto groups for external LDAP Directory " + ldapAccount.getId());
        }


        /*
         * Make sure the newly created SecSignID is active
         */
        try {
          UserStatus cs = userStatusDao.findCurrentStatus(connection, newSecSignID.getUserIdId());

          if (cs.getUserStatusTypeId().intValue() != EmailValidator.STATUS_ACTIVE) {
            userStatusDao.setUserStatus(newSecSignID.getUserIdId(), EmailValidator.STATUS_ACTIVE,
                "SecSign ID Create/LDAP Login", null, connection);
          }
          cs.setUserStatusTypeId(1L);

        } catch (Exception ex) {
          throw new WorkflowException("Cannot get userstatus of SecSignID '" + newSecSignID.getSecSignId() + "': " + ex.getMessage(), 500, ex);
        }

      } else {
        //
        // SecSignID exists
        //
        getEmailValidator().updateAccount(secsignId,
            requesterIP,
            requesterIP,
            getRequest().getUserAgent(), // client user agent
            requesterIP,
            "SecSignID LDAP Login", idProfile,
            true,
            false,
            null,
            connection);
      }

      // Read the current secsign id info
      secsignId = findSecSignId(resolvedUserName, true, requestContext, connection);

      result.put("userexists", true);
    } catch (Exception e) {
      Logger.error("Could not create new SecSign ID '" + resolvedUserName + "'.");
      throw new WorkflowException("Could not validate user.", 500, e);
    }

    /*
     * Verify that the status is valid for login
     */
    UserStatus cs;

    try {
      cs = userStatusDao.findCurrentStatus(connection, secsignId.getUserIdId());
    } catch (Exception e) {
      throw new WorkflowException("Cannot get userstatus of SecSignID '" + secsignId.getSecSignId() + "': " + e.getMessage(), 500, e);
    }
    Logger.debug("User's status at SecSign ID Server: " + UserStatus.getUserStatusAsString(cs));

    Date loginTime = new Date();
    boolean userNotSuspended = cs.getUserStatusTypeId().intValue() == EmailValidator.STATUS_ACTIVE;

    // Login must be possible
    if (userNotSuspended) {

      boolean resetPassword = Boolean.TRUE.equals(secsignId.getResetPassword());
      if (resetPassword) {
        secsignId.setResetPassword(Boolean.FALSE);
        SecSignIdLookup db2 = new SecSignIdLookup(requestContext, this.getDatabase());

        SecSignID whereId = new SecSignID();
        whereId.setId(secsignId.getId());

        SecSignID attr2 = new SecSignID();
        attr2.setResetPassword(Boolean.FALSE);

        try {
          db2.update(attr2, whereId, connection);
        } catch (ValidationException | ServiceException | SQLException e1) {
          Logger.error(e1, "Failed to set reset password"
              + " to FALSE for the LDAP user using the SecSignID " + resolvedUserName);
        }
      }

      // Start the login session
      LoginSession newLoginSession = (LoginSession)createSession(this.session, secsignId.getSecSignId(),
          14, false);
      newLoginSession.setDirectoryName(ldapAccount.getName());
      
      // Load login method IDs into the new session.
      // if there are no login methods, start the enrollment
      LoginSession startedSession;
      if (newLoginSession.startLoginSession(secsignId, this, requestContext, connection)) {
        
        startedSession = newLoginSession;

      } else {
        Logger.info("Login: The user '" + secsignId.getSecSignId()
            + "' has no login methods set up. We will start the enrollment process now.");
        EnrollmentSession enrollmentSession = (EnrollmentSession)createSession(null,
            secsignId.getSecSignId(), 16, false);

        // Discard the current session if it is a login or enrollment session
        boolean isEnrollmentSession = this.session instanceof LoginSession ||
            this.session instanceof EnrollmentSession;
        if (!isEnrollmentSession) {
          enrollmentSession.reportLoginFailure((LoginSession)this.session);
          forwardTo(((LoginSession) this.session).getForwardTarget());
        } else {
          this.session.close();
        }

        // Prepare the enrollment session
        enrollmentSession.setDirectoryName(ldapAccount.getName());
        enrollmentSession.startLoginSession(secsignId, this, requestContext, connection);
        enrollmentSession.process(this, requestContext, connection);
        // If the password must be reset, process again
        if (resetPassword) {
          enrollmentSession.process(this, requestContext, connection);
        }
        
        startedSession = enrollmentSession;
      }
      startedSession.setPartiallyAuthenticated(true);
      forwardTo(startedSession.getForwardTarget());

      if (startedSession.isPrepared() && !startedSession.hasMultipleLoginMethods()) {
        responseData.put("nomethodchange", Boolean.TRUE);
      }


      result.put("session", startedSession);

    } else {

      Logger.warn(
          "The LDAP login was successful, but the user is not active. Therefore cannot login the user '"
              + secsignId.getSecSignId() + "'");
      result.put("error", Messages.getMessage(getLanguage(), 50004020));
      result.put("pwdcorrect", false);

      logAuthenticationAttempt(secsignId, loginTime,
          SecSignIDUseType.UseType.USE_TYPE_FAILED_PASSWORD_AUTH, requesterIP, requestContext, connection);
    }

    return result;
  }

  /**
   * Whether the org has the LDAP directory. The schema keeps no use case per directory, so a
   * directory of the org serves every use case.
   */
  private boolean isDirectoryUsable(Long directoryId, int useCase, Connection connection) throws SQLException, ServiceException {
    return directoryId != null
        && DaoFactory.getDao(ExtLdapDirSqlDao.class).getConnector(directoryId, getOrgId(), false, connection) != null;
  }

  @Override
  protected void doDelete(RequestContext request, Connection connection) throws WorkflowException {
    throw methodNotAllowed();
  }

  /**
   * Logs an authentication or a login attempt.
   * 
   * @param secsignId - the user account which tried to log in or authenticate
   * @param sessionStart - the time and date when the login or authentication attempt started
   * @param useType - type of use, e.g. if it was a login request or authentication request
   * @param requesterIP - the IP which initiated the login or authentication request
   * @param requestContext - the current request context
   * @param connection - the current database connection
   * @throws WorkflowException if an error occured when logging the request
   */
  protected void logAuthenticationAttempt(SecSignID secsignId, Date sessionStart,
      SecSignIDUseType.UseType useType, InetAddress requesterIP, RequestContext requestContext,
      Connection connection) throws WorkflowException {
    final UsageLogBl usageLogBl =
        new UsageLogBl(requestContext, this.getDatabase());
    // Log usage

    String descr = getUseDescription();
    if (descr.length() > 255) {
      descr = descr.substring(0, 255);
    }

    try {
      String apiClientInfo = getRequest().getUserAgent();
      InetAddress methodUrl;
      try {
        methodUrl = InetAddress.getLocalHost();
      } catch (UnknownHostException e) {
        // a host whose own name does not resolve logs no server address
        methodUrl = null;
      }

      SecSignIDUse newUse = new SecSignIDUse();
      newUse.setSecSignIdId(secsignId.getId());
      newUse.setUseType(useType);
      newUse.setSourceIp(requesterIP == null ? null : requesterIP.getHostAddress());
      newUse.setDescription(descr);
      newUse.setAccessMethod("SecSign ID REST");
      newUse.setServiceName("SecSign ID Server");
      newUse.setServerIp(methodUrl == null ? null : methodUrl.getHostAddress());
      newUse.setClientInfo(apiClientInfo);
      newUse.setUseTime(sessionStart);

      usageLogBl.insert(newUse, connection);

    } catch (ValidationException e) {
      String errMsg = "Could not log the new authentication session / " + "login attempt in the database: " + e.getMessage();
      Logger.error("Could not log the new authentication session / "
          + "login attempt in the database: " + e.getErrorCode());
      throw new WorkflowException(errMsg, 500, e);
    } catch (Exception e) {
      String errMsg = "Could not log the new authentication session / "
          + "login attempt in the database: " + e.getMessage();
      throw new WorkflowException(errMsg, 500, e);
    }
  }
}
