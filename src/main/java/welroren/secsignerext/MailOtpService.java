package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.SavedOtp;

/**
 * One-time passwords sent by e-mail (pattern OTP_EMAIL): a 6-digit code is mailed and kept as its
 * SHA-256 hash in SavedOtp under the user's key until it is verified; it is valid for 10 minutes
 * and for at most 5 wrong tries, and a new mail replaces the older code.
 */
public final class MailOtpService {

	private static final int OTP_LENGTH = 6;
	private static final int MAX_FAILED_ATTEMPTS = 5;
	private static final long VALIDITY_MILLIS = 10 * 60 * 1000L;

	private MailOtpService() {
	}

	/** The check of an OTP mailed to an address: whether it is right, and whether an external user with the address exists. */
	public record VerificationResult(boolean isValid, boolean exists) {
	}

	/** Mails a new OTP to the address (pattern OTP_EMAIL), replacing the one sent to it before. */
	public static void createOtp(@NotNull String email, @Nullable Locale locale, @NotNull Long orgId, @NotNull RequestContext context,
			@NotNull Connection con) throws WorkflowException {
		try {
			// a visitor is named by her address
			new EmailValidator(context).sendOtpEmail(email, EMailPatternKind.OTP_EMAIL, Map.of("EMAIL_ADDRESS", email, "SECSIGNID", email, "USER_NAME", email),
					orgId, con);
		} catch (MailException e) {
			throw new WorkflowException("Cannot mail the OTP: " + e.getMessage(), 500, e);
		}
	}

	/** Checks the OTP last mailed to the address with {@link #createOtp}; it holds until it expires or a new one is mailed. */
	@NotNull
	public static VerificationResult verifyOtp(@Nullable String email, @Nullable String otp, @Nullable Locale locale, @NotNull Long orgId,
			@NotNull RequestContext context, @NotNull Connection con) throws WorkflowException {
		try {
			boolean valid = new EmailValidator(context).isValidEmailOtp(email, otp, orgId, con);
			return new VerificationResult(valid, email != null && DaoFactory.getDao(ExternalUserCounter.class).findByEmail(email, orgId, con) != null);
		} catch (MailException | SQLException e) {
			throw new WorkflowException("Cannot check the OTP: " + e.getMessage(), 500, e);
		}
	}

	/** Creates a new OTP for the user, replacing older ones, and mails it to the recipient. */
	public static void sendOtpMail(@NotNull SecSignID secSignId, @NotNull String recipient, @Nullable Locale locale, @Nullable String clientIp,
			@Nullable String userAgent, @NotNull Long userId, @Nullable Long orgId, @NotNull RequestContext context, @NotNull Connection con)
			throws SQLException, ServiceException, MailException {
		String otp = EmailValidator.randomString("0123456789", OTP_LENGTH);
		SavedOtpDao dao = new SavedOtpDao(context, null);
		dao.deleteOtps(userId, con);
		SavedOtp saved = new SavedOtp();
		saved.setUserId(userId);
		saved.setOtpHash(hash(otp));
		saved.setCreated(new Date());
		saved.setFailedAttempts(0);
		try {
			dao.insert(saved, con);
		} catch (ValidationException e) {
			throw new MailException("Could not save the OTP: " + e.getMessage(), 500, e);
		}
		EmailDelivery.create(EMailPatternKind.OTP_EMAIL, orgId).setRecipient(recipient)
				.withParam("SECSIGNID", secSignId.getSecSignId()).withParam("USER_NAME", secSignId.getSecSignId()).withParam("OTP", otp)
				.setLanguage(locale == null ? null : locale.getLanguage()).send(con);
		Logger.info("Mail OTP sent for " + secSignId.getSecSignId() + " to " + recipient + " (client " + clientIp + ", " + userAgent + ")");
	}

	/** @return whether the user has an OTP that is not expired and not used up by wrong tries */
	public static boolean checkOtpAllowed(@NotNull SecSignID secSignId, @NotNull Long userId, @Nullable Long orgId, @NotNull RequestContext context,
			@NotNull Connection con) throws SQLException {
		SavedOtp saved = findOtp(userId, context, con);
		return saved != null && saved.getCreated() != null && saved.getCreated().getTime() + VALIDITY_MILLIS > System.currentTimeMillis()
				&& (saved.getFailedAttempts() == null || saved.getFailedAttempts() < MAX_FAILED_ATTEMPTS);
	}

	/**
	 * Compares the OTP with the user's saved one: a right OTP is used up (deleted), a wrong one
	 * raises the count of wrong tries.
	 *
	 * @return whether the OTP is right
	 */
	public static boolean verifyOtp(@NotNull SecSignID secSignId, @Nullable String otp, @Nullable String clientIp, @Nullable String userAgent,
			@NotNull Long userId, @Nullable Long orgId, @NotNull RequestContext context, @NotNull Connection con)
			throws SQLException, ServiceException, MailException {
		SavedOtp saved = findOtp(userId, context, con);
		if (saved == null || otp == null) {
			return false;
		}
		SavedOtpDao dao = new SavedOtpDao(context, null);
		if (MessageDigest.isEqual(hash(otp).getBytes(StandardCharsets.US_ASCII), saved.getOtpHash().getBytes(StandardCharsets.US_ASCII))) {
			dao.deleteOtps(userId, con);
			return true;
		}
		Logger.warn("Wrong mail OTP for " + secSignId.getSecSignId() + " (client " + clientIp + ", " + userAgent + ")");
		SavedOtp values = new SavedOtp();
		values.setFailedAttempts(saved.getFailedAttempts() == null ? 1 : saved.getFailedAttempts() + 1);
		SavedOtp filter = new SavedOtp();
		filter.setId(saved.getId());
		try {
			dao.update(values, filter, con);
		} catch (ValidationException e) {
			throw new MailException("Could not count the wrong OTP: " + e.getMessage(), 500, e);
		}
		return false;
	}

	@Nullable
	private static SavedOtp findOtp(@NotNull Long userId, @NotNull RequestContext context, @NotNull Connection con) throws SQLException {
		SavedOtp filter = new SavedOtp();
		filter.setUserId(userId);
		List<SavedOtp> found = new SavedOtpDao(context, null).findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	@NotNull
	private static String hash(@NotNull String otp) {
		try {
			return Base64Codec.encode(MessageDigest.getInstance("SHA-256").digest(otp.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
