package welroren.secsignerext;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;

/**
 * Login step with a time-based one-time password after the password ({@code /rest/login/v1/TOTP}):
 * GET shows the form for it, POST with "otp" checks it against the SecSign ID's TOTP secret (RFC 6238: HMAC-SHA1, 30-second
 * steps, 6 digits, one step of clock drift either way) and forwards to the next step. Under
 * {@code /rest/onboarding/v1/TOTP} the step sets TOTP up: GET answers the secret to set up (kept
 * with the login session until it is confirmed), POST with an "otp" of that secret stores it with
 * the SecSign ID; both need the licence's data process
 * {@value #GET_OR_GENERATE_TOTP_SECRET}.
 */
public class TotpLoginStep extends LoginStepBase implements LoginStep {

	private static final long TIME_STEP_MILLIS = 30_000L;

	/** The licence's data process of handing out a TOTP secret to set up. */
	static final String GET_OR_GENERATE_TOTP_SECRET = "welroren.secsignid.rest.v2.TOTP.GetOrGenerateTotpSecret";

	/** The key of the TOTP secret being set up in the login session's data. */
	private static final String PENDING_SECRET = "pendingtotpsecret";

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return LOGIN_SESSION_TYPES;
	}

	/**
	 * The login session if it may take this step now; null if not, and then the answer forwards to
	 * the step it was sent to before.
	 */
	private LoginSession getLoginSession() throws WorkflowException {
		if (!(session instanceof LoginSession)) {
			throw new WorkflowException("This request is not allowed! Error code: LOGIN-RTL-T1", 403);
		}
		LoginSession loginSession = (LoginSession) session;
		if (!LoginSession.isRequestAllowed(session, getState(), LoginMethod.TOTP_WITH_PW)) {
			responseData.putAll(loginSession.forwardToStep(getState(), LoginMethod.TOTP_WITH_PW));
			return null;
		}
		return loginSession;
	}

	/** Refuses (503) the setup unless the licence allows handing out a TOTP secret. */
	private static void checkLicence(@NotNull RequestContext context) throws WorkflowException {
		if (!context.getLicence().isDataProcessAllowed(GET_OR_GENERATE_TOTP_SECRET, false, false)) {
			Logger.error("TOTP is not enabled in your licence file. Please call ExampleSoft for a licence upgrade.");
			throw new WorkflowException("TOTP not enabled on the server.", 503);
		}
	}

	@Override
	protected void doGet(RequestContext context, Connection conn) throws WorkflowException {
		LoginSession loginSession = getLoginSession();
		if (loginSession == null) {
			return;
		}
		if (!isOnboarding()) {
			responseData.put("secsignid", loginSession.getUserName());
			return;
		}
		checkLicence(context);
		byte[] secret = (byte[]) loginSession.getSessionData().get(PENDING_SECRET);
		if (secret == null) {
			secret = new byte[20];
			RequestContext.getSecureRandom().nextBytes(secret);
			loginSession.getSessionData().put(PENDING_SECRET, secret);
		}
		responseData.put("secsignid", loginSession.getUserName());
		responseData.put("totpsecret", new Base32Codec().encode(secret));
	}

	@Override
	protected void doPost(RequestContext context, Connection conn) throws WorkflowException, SQLException, ServiceException, ValidationException {
		LoginSession loginSession = getLoginSession();
		if (loginSession == null) {
			return;
		}
		if (isOnboarding()) {
			checkLicence(context);
		}
		String otp = getParameter("otp");
		if (StringUtils.isBlank(otp)) {
			throw missingParam("otp");
		}
		SecSignID secSignId = loginSession.getSecSignId();
		byte[] secret;
		if (isOnboarding()) {
			secret = (byte[]) loginSession.getSessionData().get(PENDING_SECRET);
			if (secSignId == null || secret == null) {
				throw new WorkflowException("No TOTP secret is being set up.", 400);
			}
		} else {
			if (secSignId == null || StringUtils.isEmpty(secSignId.getTotpSecret())) {
				throw new WorkflowException("The SecSign ID has no TOTP secret.", 400);
			}
			secret = Base64.getDecoder().decode(secSignId.getTotpSecret());
		}
		if (!isValid(secret, otp.trim(), System.currentTimeMillis())) {
			Logger.info("Login: The TOTP entered by '" + loginSession.getUserName() + "' is not valid.");
			responseData.put("errormsg", "The one-time password is not valid.");
			return;
		}
		if (isOnboarding()) {
			SecSignID values = new SecSignID();
			values.setTotpSecret(Base64.getEncoder().encodeToString(secret));
			SecSignID filter = new SecSignID();
			filter.setId(secSignId.getId());
			new SecSignIdLookup(context, getDatabase()).update(values, filter, conn);
			loginSession.getSessionData().remove(PENDING_SECRET);
			Logger.info("Login: The user '" + loginSession.getUserName() + "' set up TOTP.");
			// the login session reads the SecSign ID again in a connection of its own
			context.commit(conn);
		}
		String appToken = resolveNextStepUrl(loginSession.getTenantUrl(), true, context, conn);
		responseData.putAll(loginSession.resolveNextLoginStep(getState(), LoginMethod.TOTP_WITH_PW, appToken, this, context, conn));
	}

	/** The form for the OTP; while TOTP is set up, with the secret to set up. */
	@Override
	public StringBuilder render() {
		return loadPattern(isOnboarding() ? "pattern/pattern_totp_onboarding.html" : "pattern/pattern_totp_login.html");
	}

	/** Whether the OTP is that of the secret for the time step of the time or the one before or after. */
	static boolean isValid(@NotNull byte[] secret, @NotNull String otp, long timeMillis) {
		long step = timeMillis / TIME_STEP_MILLIS;
		for (long counter = step - 1; counter <= step + 1; counter++) {
			if (MessageDigest.isEqual(generate(secret, counter).getBytes(StandardCharsets.US_ASCII), otp.getBytes(StandardCharsets.US_ASCII))) {
				return true;
			}
		}
		return false;
	}

	/** The 6-digit OTP of the secret for the counter (RFC 4226). */
	@NotNull
	static String generate(@NotNull byte[] secret, long counter) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret, "HmacSHA1"));
			byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
			int offset = hash[hash.length - 1] & 0x0f;
			int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
			return String.format("%06d", binary % 1_000_000);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("HmacSHA1 is not available", e);
		}
	}
}
