package welroren.secsignerext;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;
import welroren.user.bo.UserStatus;

/**
 * Checks and random values for e-mail addresses, tokens and PINs, and the checks of a SecSign ID's
 * account: its status, its password and the login methods it has set up.
 */
public final class EmailValidator {

	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/** User status type of an active account; an account without status rows is active. */
	public static final int STATUS_ACTIVE = 1;

	@NotNull
	private final RequestContext context;

	public EmailValidator(@NotNull RequestContext context) {
		this.context = context;
	}

	/**
	 * @param alphabet the characters to draw from; null for letters and digits
	 * @return a random string of the given length, drawn with a secure random source
	 */
	@NotNull
	public static String randomString(@Nullable String alphabet, int length) {
		String chars = alphabet == null ? ALPHANUMERIC : alphabet;
		SecureRandom rnd = RequestContext.getSecureRandom();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(rnd.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/** Whether mail OTPs can reach the SecSign ID: it has an e-mail address. */
	public static boolean isMailOtpAllowed(@NotNull SecSignID secSignId) {
		return !StringUtils.isEmpty(secSignId.getEmailAddress());
	}

	/** @return the SecSign ID's mobile device of the index, or null */
	@Nullable
	public MobileDevice getMobileDevice(@NotNull SecSignID secSignId, long deviceIndex, @NotNull Connection con) throws SQLException {
		MobileDevice filter = new MobileDevice();
		filter.setSecSignIdId(secSignId.getId());
		filter.setDeviceIndex(deviceIndex);
		List<MobileDevice> found = new AbstractDao<MobileDevice>(context, null) {
			@Override
			protected MobileDevice newEntity() {
				return new MobileDevice();
			}
		}.findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the type of the user's current status (1 active, 2 locked, 3 blocked, ...) */
	public int getUserStatus(@NotNull SecSignID secSignId, @NotNull Connection con) throws SQLException {
		UserStatus status = new UserStatusDao2(context, null).findCurrentStatus(con, secSignId.getUserIdId());
		return status == null || status.getUserStatusTypeId() == null ? STATUS_ACTIVE : status.getUserStatusTypeId().intValue();
	}

	/** Whether the SecSign ID has set up the login method of the code. */
	public boolean checkLoginMethod(@NotNull SecSignID secSignId, int loginMethod, @NotNull Connection con) throws SQLException {
		return context.getDeviceService().getSetupLoginTypeCodes(secSignId, false, con).contains(loginMethod);
	}

	/** Whether the SecSign ID has set up the mail OTP login (an e-mail address and a password). */
	public boolean hasMailOtp(@NotNull SecSignID secSignId, @NotNull Connection con) throws SQLException {
		return checkLoginMethod(secSignId, LoginMethod.MAIL_OTP_WITH_PW.getCode(), con);
	}

	/**
	 * Checks the password against the hash the SecSign ID keeps ({@link SecSignIdLookup#hashPassword}).
	 *
	 * @param countFailure      whether a wrong password raises the user's PIN error count
	 * @param resetOnSuccess    whether a right password sets the PIN error count back to 0
	 * @param checkAllowed      whether a SecSign ID not allowed passwords is refused
	 * @param logUse            whether a right password is written to the usage log
	 * @param serviceUrl        the service the user logs in to, for the usage log
	 * @return whether the password is right
	 */
	public boolean validatePassword(@NotNull SecSignID secSignId, @Nullable String password, @Nullable InetAddress clientAddress, @Nullable String userAgent,
			boolean countFailure, boolean resetOnSuccess, boolean checkAllowed, boolean logUse, @Nullable String serviceUrl, @NotNull Connection con)
			throws SQLException, ServiceException, ValidationException {
		if (checkAllowed && Boolean.FALSE.equals(secSignId.getPasswordAllowed())) {
			return false;
		}
		boolean ok = password != null && secSignId.getSalt() != null && secSignId.getPasswordHash() != null
				&& MessageDigest.isEqual(SecSignIdLookup.hashPassword(password, secSignId.getSalt()), Base64Codec.decode(secSignId.getPasswordHash()));
		UserStatusDao2 statusDao = new UserStatusDao2(context, null);
		UserStatus status = statusDao.findCurrentStatus(con, secSignId.getUserIdId());
		if (!ok && countFailure && status != null) {
			UserStatus values = new UserStatus();
			values.setPinErrorCount(status.getPinErrorCount() == null ? 1 : status.getPinErrorCount() + 1);
			UserStatus filter = new UserStatus();
			filter.setId(status.getId());
			statusDao.update(values, filter, con);
		} else if (ok && resetOnSuccess) {
			statusDao.resetPinErrorCount(con, status, "Correct password entered.", secSignId.getUserIdId(), false);
		}
		if (ok && logUse) {
			SecSignIDUse use = new SecSignIDUse();
			use.setSecSignIdId(secSignId.getId());
			use.setUseType(SecSignIDUseType.UseType.USE_TYPE_PASSWORD_AUTHENTICATION);
			use.setServiceUrl(serviceUrl);
			use.setClientAddress(clientAddress == null ? null : clientAddress.getHostAddress());
			use.setUserAgent(userAgent);
			use.setUseDate(new Date());
			new UsageLogBl(context, null).insert(use, con);
		}
		return ok;
	}
}
