package welroren.secsignerext;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;

/**
 * Login step with a time-based one-time password after the password ({@code /rest/login/v1/TOTP}):
 * POST with "otp" checks it against the SecSign ID's TOTP secret (RFC 6238: HMAC-SHA1, 30-second
 * steps, 6 digits, one step of clock drift either way) and forwards to the next step.
 */
public class TotpLoginStep extends LoginStepBase implements LoginStep {

	private static final long TIME_STEP_MILLIS = 30_000L;

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return LOGIN_SESSION_TYPES;
	}

	@Override
	protected void doPost(RequestContext context, Connection conn) throws WorkflowException {
		if (!(session instanceof LoginSession)) {
			throw new WorkflowException("This request is not allowed! Error code: LOGIN-RTL-T1", 403);
		}
		LoginSession loginSession = (LoginSession) session;
		if (!LoginSession.isRequestAllowed(session, LoginSession.SessionState.LOGIN, LoginMethod.TOTP_WITH_PW)) {
			responseData.putAll(loginSession.forwardToStep(LoginSession.SessionState.LOGIN, LoginMethod.TOTP_WITH_PW));
			return;
		}
		String otp = getParameter("otp");
		if (StringUtils.isBlank(otp)) {
			throw missingParam("otp");
		}
		SecSignID secSignId = loginSession.getSecSignId();
		if (secSignId == null || StringUtils.isEmpty(secSignId.getTotpSecret())) {
			throw new WorkflowException("The SecSign ID has no TOTP secret.", 400);
		}
		if (!isValid(Base64.getDecoder().decode(secSignId.getTotpSecret()), otp.trim(), System.currentTimeMillis())) {
			Logger.info("Login: The TOTP entered by '" + loginSession.getUserName() + "' is not valid.");
			responseData.put("errormsg", "The one-time password is not valid.");
			return;
		}
		String appToken = resolveNextStepUrl(loginSession.getTenantUrl(), true, context, conn);
		responseData.putAll(loginSession.resolveNextLoginStep(LoginSession.SessionState.LOGIN, LoginMethod.TOTP_WITH_PW, appToken, this, context, conn));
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
