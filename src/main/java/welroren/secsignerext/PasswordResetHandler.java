/*
 * Runs a password reset in two requests: doPost checks the entered email address against the one
 * stored for the login session's user, reuses or creates a reset request session of type 15
 * holding a TAN, and mails that TAN with a link; doGet takes the link's user and otp, finds a
 * pending type 15 request in the session store, counts wrong tries against the org's pin lock
 * limit, and on a match ends the request and starts a fresh login session (type 14) in onboarding.
 * A doGet can only succeed after such a request exists, and render builds the page behind the
 * mailed link.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;
import welroren.pintan.bo.PinTanAdmin;

/**
 * Logic to handle a password reset.
 */
public class PasswordResetHandler extends LoginStepBase implements LoginStep {

  /** Before the login and on the login sessions (login, enrollment, workflow login), whose step this is. */
  private static final Set<Integer> allowedStatusCodes = Set.of(NO_SESSION, 14, 16, 18);

  @Override
  protected Set<Integer> getAllowedSessionTypes() {
    return allowedStatusCodes;
  }

  /**
   * Handle a reset request. This means a user had forgotten their password and it must be
   * reset using a tan sent to their email address.
   */
  @Override
  protected void doGet(RequestContext requestContext, Connection connection) throws WorkflowException, SQLException {
    // Without resetRequest the GET returns at once, so ordinary page loads leave the session and
    // any pending reset request untouched.
    if (!hasParameter("resetRequest")) {
      // there was no reset request. Skip to next step.
      return;
    }

    /*
     * get data
     */
    String user = getParameter("user");
    String otp = getParameter("otp");

    if (user == null) {
      throw new WorkflowException("Username not given", 400);
    }

    // The account is looked up by the lowercased name, while the session store search below uses
    // the name exactly as given.
    SecSignID secsignId = findSecSignId(user.toLowerCase(), false, requestContext, connection);

    if (secsignId == null) {
      throw new WorkflowException("SecSignID not found", 404);
    }

    // The user is checked before the TAN, so an unknown user gets 404 even when otp is missing
    // too.
    if (otp == null) {
      throw new WorkflowException("TAN not given", 400);
    }

    /*
     * Verify the tan
     */
    // check if there is a reset session active for this tan
    try {
      PinTanAdmin pinTanAdmin =
          this.getEmailValidator().getPinTanAdmin(getOrgId(), 6,
              connection);

      // Try to load the previous reset session
      Logger.info("Will check if there is any pending reset password session");

      @SuppressWarnings("unchecked")
      List<PasswordResetRequest> requests =
          requestContext.getSessionStore().findSessionsOfType(user, 15,
              getOrgId(), PasswordResetRequest.class);

      // A null list and an empty list (caught at the next check) both end in 403, so a caller gets
      // the same status whether or not a reset is pending.
      if (requests == null) {
        Logger.error("Password Reset: The requested user '" + user + "' has no "
            + "currently active password reset requests.");
        throw new WorkflowException("The supllied tan doesn't match the expected tan!", 403);
      }

      // Only the first pending request is checked, even if the store returns several.
      PasswordResetRequest pendingRequest = requests.stream().findFirst().orElse(null);

      if (pendingRequest == null) {
        throw new WorkflowException("There is no active password reset attempt for the "
            + "user " + user, 403);
      }

      // The pin lock limit from the org's settings caps wrong TANs, defaulting to 5 when unset.
      // With a limit of 3, a third wrong TAN sets tries to 3 and fails, and the next call closes
      // the request before any TAN comparison, even with the right TAN.
      int allowedLoginAttempts = pinTanAdmin.getPinLockLimit() == null ? 5
          : pinTanAdmin.getPinLockLimit().intValue();
      int tries = pendingRequest.getTries();

      if (tries >= allowedLoginAttempts) {
        pendingRequest.close();
        Logger.error("Password Reset: The number of tries '" + tries + "' exceeds the maximum "
            + "tries of '" + allowedLoginAttempts + "' for the user " + user + ". Will "
            + "remove the password reset attempt.");
        throw new WorkflowException("Exceeded allowed amount of tries. Reset request was ended!",
            403);
      }
      // The match is exact and case-sensitive; a mismatch raises the stored try count, which is
      // read back for the log message.
      if (!pendingRequest.getTan().equals(otp)) {
        // Update the tries
        pendingRequest.setTries(tries + 1);

        Logger.error("Password Reset: The supplied tan '" + otp + "' does not match the "
            + "expected tan for the user " + user + " "
            + "(try " + pendingRequest.getTries() + ")");
        throw new WorkflowException("The supllied tan doesn't match the expected tan!", 403);
      }

      Logger.info("Email OTP for password reset for user " + user + " is valid.");
      // Closing the request on success makes the TAN usable once only.
      pendingRequest.close();

      /*
       * Start a new login session
       */
      if (session != null) {
        // Any current session is closed first so the user continues only in the new login session.
        session.close();
      }
      session = createSession(null, secsignId.getSecSignId(), 14, true);

      /*
       * Prepare it for password reset...
       */
      LoginSession loginSession = (LoginSession)session;
      loginSession.startLoginSession(secsignId, this, requestContext, connection);

      // forward...
      responseData.putAll(loginSession.startOnboardingSession());
      return;
    } catch (WorkflowException e) {
      throw e;
    } catch (Exception e) {
      throw new WorkflowException("Failed to find the requested password reset request!", 500, e);
    }
  }

  /**
   * Handle a forgotten password: check the entered email address against the stored one and send
   * an email with a one-time password for the reset.
   */
  @Override
  protected void doPost(RequestContext requestContext, Connection connection)
      throws SQLException, ServiceException, WorkflowException {
    // so this must be a resetpassword call...

    /*
     * Get all the input data and validate it.
     */
    LoginSession loginSession = (LoginSession)session;
    // When the state does not allow a password step, a missing session or a pending password setup
    // is refused, and any other login session is sent back to its password step.
    if (!LoginSession.isRequestAllowed(this.session, LoginSession.SessionState.LOGIN, LoginMethod.PASSWORD)) {
      if (loginSession == null
          || (loginSession != null && loginSession.isPasswordSetupPending())) {
        throw new WorkflowException("This request is not allowed! Error code: LOGIN-RTL-F1");
      }
      responseData.putAll(loginSession.forwardToStep(LoginSession.SessionState.LOGIN, LoginMethod.PASSWORD));
      return;
    }

    String username = loginSession.getUserName();
    /*
     * Get the SecSignID and the stored email address
     */
    SecSignID secsignId = findSecSignId(username, false, requestContext, connection);
    
    SecSignIdLookup lookupDao = new SecSignIdLookup(requestContext, this.getDatabase());

    // An unknown user returns with no error and no mail, so the response looks like a normal
    // reset.
    if (secsignId == null) {
      Logger.info("Login: Passwort reset was called for a fake pw login. We will show it "
          + "as a successful reset, but actually not do anythign.");
      return;
    }
    
    String storedEmailAddress = lookupDao.getEmailAddress(secsignId, connection);


    /*
     * Validate the input
     * 
     * -> email
     * 
     * -> lang
     */
    String email = getParameter("email");
    String resetPasswordLanguage = getParameter("language");

    // Set default language in case we have no input
    if (resetPasswordLanguage == null) {
      // English is used for the mail when the client sends no language.
      resetPasswordLanguage = "en";
    }

    // With email required and no stored address, no mail can be sent, so the user gets an explicit
    // message instead.
    if (StringUtils.isBlank(storedEmailAddress) && LocalizerFactory.getLocalizer(loginSession.getOrgId()).getDashboardSettings().isEmailRequired()) {
      Logger.info("Can't send password reset mail as there is no email address set for the user '"
          + username + "'");
      responseData.clear();
      responseData.put("errormsg", "Can't send a reset " + "password email as there is no email "
          + "address set for this user.");
      return;
    }

    // verify that the email address entered is valid.
    if (!StringUtils.isEqualIgnoreCase(storedEmailAddress, email)) {
      // delay the response before returning
      if (!LocalizerFactory.getLocalizer(loginSession.getOrgId()).getDashboardSettings().isEmailRequired()) {
        // When email is not required, a wrong address returns after a two-second delay with no
        // error data, so the response does not tell whether the address was right; when required,
        // the mismatch is reported below.
        Logger.warn("Delaying failed reset password request for 2 seconds.");
        try {
          Thread.sleep(2000);
        } catch (InterruptedException e2) {
          Logger.warn("Interrupted while delaying failed reset password request for 2 seconds.");
        }
        return;
      }
      Logger.info(
          "The provided email address is not the same as the email address saved in the profile "
              + "of the user: " + username);
      responseData.clear();
      responseData.put("errormsg",
          "This email address is not "
              + "valid for the current user. If the problem persists, please contact your admin!");
      return;
    }

    try {
      EmailValidator emailValidator = this.getEmailValidator();
      PinTanAdmin pinTanAdmin = emailValidator.getPinTanAdmin(getOrgId(),
          6, connection);
      // With renew set, every pending request is closed and a new TAN generated; otherwise an
      // existing request and its TAN are reused.
      boolean renew = BooleanUtil.isTrue(pinTanAdmin.getOtpEmailRenewAlwys());
      PasswordResetRequest pendingRequest = null;
      // Load an existing session...
      @SuppressWarnings("unchecked")
      List<PasswordResetRequest> requests =
          requestContext.getSessionStore().findSessionsOfType(username, 15,
              getOrgId(), PasswordResetRequest.class);
      // If several requests are pending and renew is off, the loop keeps the last one listed and
      // leaves the others open.
      if (requests != null) {
        Iterator<PasswordResetRequest> iter = requests.iterator();
        while (iter.hasNext()) {

          PasswordResetRequest pendingRequest1 = iter.next();

          Logger.info("There is a previous password reset attempt for the username '" + username
              + "' and it's still valid " + "(" + new Date(pendingRequest1.getCreatedTime()) + ")");

          if (renew) {
            Logger.info("We will create a new reset request for the user");
            pendingRequest1.close();
          } else {
            Logger.info("We will keep the old reset request for the user");
            pendingRequest = pendingRequest1;
          }
        }
      }

      // A new request is created only when none was kept, and generate gives it the TAN mailed
      // below.
      if (pendingRequest == null) {
        // Start a new password reset request
        pendingRequest = (PasswordResetRequest)createSession(null, username,
            15, false);
        pendingRequest.generate(emailValidator, connection);
      }

      /*
       * Send the password reset request
       */
      final String lowerEmail = storedEmailAddress.toLowerCase();
      Logger.info("Started new password reset for email " + lowerEmail);

      Map<String, String> map = new HashMap<String, String>();
      String otp = pendingRequest.getTan();
      // The TAN is URL-encoded for the link; OTP_LINK carries otp and user as parameters, the two
      // values doGet and render read.
      map.put("OTP_URLENCODED", StringUtils.urlEncode(otp));
      map.put("EMAIL_ADDRESS", lowerEmail);
      map.put("EMAIL_ADDRESS_URLENCODED", URLEncoder.encode(lowerEmail, "UTF-8"));
      map.put("ID_SERVER_URL",
          UrlBuilder.forOrg(getOrgId()).withBaseUrl(getBaseUrl()).appendPath("resetRequest").build());
      map.put("OTP_LINK", UrlBuilder.forOrg(getOrgId())
          .withBaseUrl(getBaseUrl()).appendPath("resetRequest").addParameter("otp", otp)
          .addParameter("user", username).build());

      // send the mail
      boolean sent = EmailDelivery
          .create(EMailPatternKind.PASSWORD_FORGOTTEN, getOrgId()).setLanguage(resetPasswordLanguage)
          .to(secsignId).withParams(map).send(connection);

      // Usage is logged only for a sent mail, with the client address and user agent of this
      // request.
      if (sent) {
        // log usage
        final UsageLogBl usageLogBl =
            new UsageLogBl(requestContext, null);
            
        
        InetAddress addr = getClientAddress();
        String sourceIP = addr != null ? addr.getHostAddress() : null;

        String apiClientInfo = getRequest().getUserAgent();

        final SecSignIDUse newUse = new SecSignIDUse();
        newUse.setSecSignIdId(secsignId.getId());
        newUse.setUseType(SecSignIDUseType.UseType.USE_TYPE_SEND_EMAIL);
        newUse.setSourceIp(sourceIP);
        newUse.setAccessMethod(getBaseUrl() + "/" + "resetRequest");
        newUse.setClientInfo(apiClientInfo);

        String errMsg = "Could not log the sending of an e-mail in the database";
        try {
          usageLogBl.insert(newUse, connection);
        } catch (Exception e) {
          throw new WorkflowException(errMsg, 500, e);
        }
      } else {
        // This and the logging failure above are caught by the outer handler and rethrown as a
        // generic 500 reset failure.
        throw new WorkflowException("Can't reset password because the email can't be sent", 500);
      }
    } catch (Exception e) {
      throw new WorkflowException("Can't reset password", 500, e);
    }
  }

  @Override
  protected void doDelete(RequestContext request, Connection connection) throws WorkflowException {
    throw methodNotAllowed();
  }

  /**
   * The page of the mailed reset link (OTP_LINK, ID_SERVER_URL): the user and the code, with which
   * the reset request is sent.
   */
  @Override
  public StringBuilder render() {
    Map<String, String> values = new HashMap<String, String>();
    values.put("%user%", getParameter("user"));
    values.put("%otp%", getParameter("otp"));
    // Missing user or otp parameters leave null values in the token map handed to the pattern.
    return StringUtils.replaceTokens(loadPattern("pattern/pattern_password_reset.html"), values, true);
  }
}
