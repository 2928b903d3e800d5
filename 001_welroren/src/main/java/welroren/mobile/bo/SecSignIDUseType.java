package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored sec sign id use type (table SecSignIDUseType).
 */
public class SecSignIDUseType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "description" };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** The kinds of use of a SecSign ID, with the value stored for each. */
	public enum UseType {
		USE_TYPE_CREATE_SECSIGN_ID(1),
		USE_TYPE_AUTHENTICATE_SESSION(2),
		USE_TYPE_DENY_SESSION(3),
		USE_TYPE_CANCEL_SESSION(4),
		USE_TYPE_SUSPEND_SESSION(5),
		USE_TYPE_FAILED_AUTH(6),
		USE_TYPE_FAILED_KEY_CHANGE_AUTH(7),
		USE_TYPE_UPDATE_KEY(8),
		USE_TYPE_UPDATE_PERSON(9),
		USE_TYPE_LOCK_SECSIGN_ID(10),
		USE_TYPE_LOCK_SECSIGN_ID_IRRECOVERABLY(11),
		USE_TYPE_UNLOCK_SECSIGN_ID(12),
		USE_TYPE_RESTORE_SECSIGN_ID(13),
		USE_TYPE_ENABLE_RESTORATION(14),
		USE_TYPE_DISABLE_RESTORATION(15),
		USE_TYPE_DELETE_MOBILE_DEVICE(16),
		USE_TYPE_MIGRATED_SECSIGN_ID(17),
		USE_TYPE_SEND_EMAIL(18),
		USE_TYPE_PASSWORD_AUTHENTICATION(19),
		USE_TYPE_FAILED_PASSWORD_AUTH(20),
		USE_TYPE_EMAIL_OTP_AUTHENTICATION(21),
		USE_TYPE_FAILED_EMAIL_OTP_AUTH(22),
		USE_TYPE_SMS_OTP_AUTHENTICATION(23),
		USE_TYPE_FAILED_SMS_OTP_AUTH(24),
		USE_TYPE_TOTP_AUTHENTICATION(25),
		USE_TYPE_FAILED_TOTP_AUTH(26),
		USE_TYPE_FIDO_AUTHENTICATION_FINISHED(27),
		USE_TYPE_FAILED_FIDO_AUTH(28),
		USE_TYPE_OIDC_SP_LOGIN(29),
		USE_TYPE_SAML_SP_LOGIN(30);

		private final int value;

		UseType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** @return the use type with this value, or null */
		public static UseType fromValue(int value) {
			for (UseType t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			return null;
		}
	}
}
