package welroren.mobile.bo;

/**
 * The login types of SecSign IDs, by the codes of the login methods: 1 app (two factor),
 * 2 password, 3 two step, 4 mail OTP with password, 5 TOTP with password, 6 FIDO with password,
 * 7 FIDO. The description is the name of the login step's REST resource.
 */
public final class LoginType {

	private static final String[] NAMES = {"TWO_FACTOR", "PASSWORD", "TWO_STEP", "MAIL_OTP_WITH_PW", "TOTP_WITH_PW", "FIDO_WITH_PW", "FIDO"};
	private static final String[] DESCRIPTIONS = {"TwoFactor", "Password", "TwoStep", "MailOTP", "TOTP", "FIDO", "FIDO"};

	private LoginType() {
	}

	private static boolean isKnown(int code) {
		return code >= 1 && code <= NAMES.length;
	}

	/** Whether the login type starts with the password step. */
	public static boolean isSupported(int code) {
		return code == 2 || code == 4 || code == 5 || code == 6;
	}

	/** Whether the login is the password step followed by another factor (mail OTP, TOTP, FIDO). */
	public static boolean isSingleStep(int code) {
		return code == 4 || code == 5 || code == 6;
	}

	/** The login type that does the same with or without the password step (FIDO), else the type itself. */
	public static int getAlternate(int code) {
		return code == 6 ? 7 : code == 7 ? 6 : code;
	}

	public static String getName(Integer code) {
		return code != null && isKnown(code) ? NAMES[code - 1] : null;
	}

	public static String getDescription(int code) {
		return isKnown(code) ? DESCRIPTIONS[code - 1] : null;
	}
}
