package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Set;

import welroren.mail.SmtpHostPort;
import welroren.mobile.bo.SecSignID;

/**
 * Login step for e-mail OTPs: GET sends an OTP, POST to Verify checks it. Under
 * {@code /rest/onboarding/v1/MailOTP} the step sets the mail OTP up: GET with "email" sends the OTP
 * to that address, and once the OTP is verified the address is stored with the user.
 */
public class MailOtpStep extends LoginStepBase implements LoginStep {
	/** Before the login and on the login sessions (login, enrollment, workflow login), whose step this is. */
	private static final Set<Integer> mailOtpStates = Set.of(NO_SESSION, 14, 16, 18);

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return mailOtpStates;
	}

	@Override
	protected void doGet(RequestContext context, Connection conn) throws SQLException, ServiceException, WorkflowException {
		// an OTP was requested. The e-mail address is taken from the login session or from the user's profile.

		// redirect to / if user is logged out
		BaseSession currentSession = getSession();
		// session == null must stay before the isRedirectDone call, or that call would fail on a
		// missing session.
		if ((currentSession != null && currentSession.isClosed()) || session == null || ((LoginSession)session).isRedirectDone()) {
			responseData.clear();
			responseData.put("sendredirect", "/");

			return;
		}

		LoginSession loginSession = (LoginSession) session;
		if (!LoginSession.isRequestAllowed(session, getState(), LoginMethod.MAIL_OTP_WITH_PW)) {
			// session state or login method forbid this request
			responseData.putAll(loginSession.forwardToStep(getState(), LoginMethod.MAIL_OTP_WITH_PW));

			return;
		}

		if (!context.getLicence().hasMailOtp()) {
			// Mail OTP feature is not enabled
			Logger.error("E-mail OTP is not enabled in your licence file. Please call ExampleSoft for a licence upgrade.");
			throw new WorkflowException("Mail OTP not enabled on the server.", 503);
		}

		int segments = getPathSegmentCount();
		// Only the bare path sends an OTP; any path segment is rejected.
		if (segments == 0) {
			SecSignID secSignId = loginSession.getSecSignId();
			if (secSignId == null) {
				throw new WorkflowException("Empty SecSign ID user name for OTP to send via e-mail.", 400);
			}

			// the address to set up is the one the onboarding request names
			if (getState() == LoginSession.SessionState.ONBOARDING && StringUtils.isNotBlank(getParameter(new String[]{"email"}))) {
				loginSession.setRedirectTarget(getParameter(new String[]{"email"}).trim());
			}
			// use the email provided in the session, if not look up if the user has an email stored
			String email = null;
			// The address held in the login session takes precedence; the stored profile address
			// is used only when none is held.
			if (StringUtils.isNotBlank(loginSession.getRedirectTarget())) {
				email = loginSession.getRedirectTarget();
			}
			if (email == null) {
				email = new SecSignIdLookup(context, getDatabase()).getEmailAddress(secSignId, conn);
			}
			if (!StringUtils.isBlank(email)) {
				Logger.trace("Login: sending OTP by email.");
				sendOtpEmail(secSignId, email, context, conn);
			} else {
				Logger.error("No email address provided to send the OTP to for user '" + secSignId + "'");
				responseData.clear();
				responseData.put("errormsg", "Failed to send OTP because there is no email address set!");
			}
		} else {
			throw methodNotAllowed();
		}
	}

	@Override
	protected void doPost(RequestContext context, Connection conn) throws SQLException, ServiceException, WorkflowException {
		// check parameter path segments
		LoginSession loginSession = (LoginSession) session;
		if (!LoginSession.isRequestAllowed(session, getState(), LoginMethod.MAIL_OTP_WITH_PW)) {
			if (loginSession == null) {
				// no session, then decline the request.
				throw new WorkflowException("This request is not allowed! Error code: LOGIN-RTL-D1");
			}

			// session state or login method forbid this request
			responseData.putAll(loginSession.forwardToStep(getState(), LoginMethod.MAIL_OTP_WITH_PW));

			return;
		}

		if (!context.getLicence().hasMailOtp()) {
			// Mail OTP feature is not enabled
			Logger.error("E-mail OTP is not enabled in your licence file. Please call ExampleSoft for a licence upgrade.");
			throw new WorkflowException("Mail OTP not enabled on the server.", 503);
		}

		int segments = getPathSegmentCount();
		if (segments == 1) {
			// Accepts Verify or the older valid, in any case; any other single segment is invalid.
			if (!"Verify".equalsIgnoreCase(getPathSegment(0)) && !"valid".equalsIgnoreCase(getPathSegment(0))) {
				throw badRequest();
			}

			if ("valid".equalsIgnoreCase(getPathSegment(0))) {
				Logger.warn("Deprecated url '" + getPath() + "' called. Client should use 'Verify' instead of 'valid': /rest/v2/OTP/Verify/<otp>");
			}

			String otp = getParameter(new String[]{"otp"});
			if (otp == null || otp.isEmpty()) {
				throw new WorkflowException("Empty OTP received to validate.", 400);
			}

			SecSignID secSignId = loginSession.getSecSignId();
			if (secSignId == null) {
				throw new WorkflowException("Empty SecSign ID user name for OTP to validate.", 400);
			}

			Logger.trace("Login: check validity of entered otp");
			validateOtp(secSignId, otp, context, conn);
		} else {
			throw methodNotAllowed();
		}
	}

	@Override
	protected void doDelete(RequestContext context, Connection conn) throws WorkflowException {
		throw methodNotAllowed();
	}

	/*
	 * ---------------------------- Subroutines  -------------------------------------
	 */

	private final void validateOtp(SecSignID secSignId, String otpValue, RequestContext context, Connection conn) throws WorkflowException, SQLException, ServiceException {
		LoginSession loginSession = (LoginSession)session;

		InetAddress clientSocket = getClientAddress();

		boolean allowed = false;
		boolean valid = false;

		String clientIp = clientSocket != null ?  clientSocket.getHostAddress() : null;
		String userAgent = getRequest().getUserAgent();

		try {
			// Both checks must pass; a MailException from either one counts as a failed OTP.
			allowed = MailOtpService.checkOtpAllowed(secSignId, secSignId.getId(), loginSession.getOrgId(), context, conn);
			valid = MailOtpService.verifyOtp(secSignId, otpValue, clientIp, userAgent, secSignId.getId(), loginSession.getOrgId(), context, conn);
		} catch (MailException e) {
			// log the error and treat the OTP as invalid
			Logger.error(e);

			allowed = false;
			valid = false;
		}

		// Replaced before the check, so a failed OTP leaves an empty response.
		responseData = new HashMap<>();
		if (allowed && valid) {
			// store the e-mail address used for the OTP in the user's profile
			if (StringUtils.isNotBlank(loginSession.getRedirectTarget())) {
				String email = loginSession.getRedirectTarget();

				SecSignIdLookup userTable = new SecSignIdLookup(context, getDatabase());
				try {
					userTable.saveEmail(secSignId, email, conn);
				} catch (ServiceException | SQLException | ValidationException ex) {
					Logger.error(ex, "Failed to write email address following mailOTP setup to the users profile after a successful mailOTP login");
					responseData.put("error", "Failed to save email to the users profile!");
				}
			}

			String appToken = resolveNextStepUrl(loginSession.getTenantUrl(), true, context, conn);
			responseData.putAll(loginSession.resolveNextLoginStep(getState(), LoginMethod.MAIL_OTP_WITH_PW, appToken, this, context, conn));

			Logger.trace("Login: Mail otp was valid.");
		}
	}

	private final void sendOtpEmail(SecSignID secSignId, String recipient, RequestContext context, Connection conn) throws WorkflowException {
		InetAddress clientSocket = getClientAddress();

		String clientIp = clientSocket != null ?  clientSocket.getHostAddress() : null;
		String userAgent = getRequest().getUserAgent();

		SmtpHostPort smtpConf = context.getServerSettings().getMail().getSmtpHostPort();
		// Without an SMTP host nothing is sent; earlier response entries are kept next to the
		// error.
		if (smtpConf == null || StringUtils.isBlank(smtpConf.getHostName())) {
			responseData.put("errormsg", "Failed to send notification mail. Please check your mail server configuration!");
			return;
		}

		try {
			MailOtpService.sendOtpMail(secSignId, recipient, null, clientIp, userAgent, secSignId.getId(), secSignId.getOrgId(), context, conn);
		} catch (Exception e) {
			Logger.error(e, "Can't send e-mail with OTP");
			responseData.put("errormsg", "Failed to send notification mail. Please check your mail server configuration!");
			return;
		}
		// On success the response is reset to an empty map, dropping earlier entries.
		responseData = new HashMap<>();
	}
}
