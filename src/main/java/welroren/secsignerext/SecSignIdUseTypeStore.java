/*
 * Seeds and reads the table of use types, one row per value of the UseType enum, through the
 * generic store base class, and offers three fixed groups of use-type codes. seedUseTypes walks
 * every enum value and asks the inherited count about an entity whose id is that value. Only when
 * the count is zero does it add an English description from describeUseType and insert the row.
 * The caller supplies the Connection, so both the count and the insert run on whatever connection,
 * and whatever transaction state, the caller provides. The int codes in the three arrays are the
 * same getValue() numbers that seedUseTypes stores as row ids.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignIDUseType;
import welroren.mobile.bo.SecSignIDUseType.UseType;

/**
 * Of the three public code groups, authenticationUseTypes holds six successful authentication
 * outcomes. Each of them also appears in the eighteen-entry sessionAuthUseTypes, which adds the
 * deny, cancel, suspend, failed and SP login codes. managementUseTypes holds eleven
 * account-management codes.
 */
public class SecSignIdUseTypeStore extends AbstractDao<SecSignIDUseType> {

	/**
	 * Standard UseTypes of create a session
	 */
	public static final int[] sessionAuthUseTypes = {
		UseType.USE_TYPE_AUTHENTICATE_SESSION.getValue(),
		UseType.USE_TYPE_DENY_SESSION.getValue(),
		UseType.USE_TYPE_CANCEL_SESSION.getValue(),
		UseType.USE_TYPE_SUSPEND_SESSION.getValue(),
		UseType.USE_TYPE_FAILED_AUTH.getValue(),
		UseType.USE_TYPE_FAILED_KEY_CHANGE_AUTH.getValue(),
		UseType.USE_TYPE_PASSWORD_AUTHENTICATION.getValue(),
		UseType.USE_TYPE_FAILED_PASSWORD_AUTH.getValue(),
		UseType.USE_TYPE_EMAIL_OTP_AUTHENTICATION.getValue(),
		UseType.USE_TYPE_FAILED_EMAIL_OTP_AUTH.getValue(),
		UseType.USE_TYPE_TOTP_AUTHENTICATION.getValue(),
		UseType.USE_TYPE_FAILED_TOTP_AUTH.getValue(),
		UseType.USE_TYPE_FIDO_AUTHENTICATION_FINISHED.getValue(),
		UseType.USE_TYPE_FAILED_FIDO_AUTH.getValue(),
		UseType.USE_TYPE_SMS_OTP_AUTHENTICATION.getValue(),
		UseType.USE_TYPE_FAILED_SMS_OTP_AUTH.getValue(),
		UseType.USE_TYPE_OIDC_SP_LOGIN.getValue(),
		UseType.USE_TYPE_SAML_SP_LOGIN.getValue()
	};

	/**
	 * Standard UseTypes of authentication
	 */
	public static final int[] authenticationUseTypes = {
			UseType.USE_TYPE_AUTHENTICATE_SESSION.getValue(),
			UseType.USE_TYPE_PASSWORD_AUTHENTICATION.getValue(),
			UseType.USE_TYPE_EMAIL_OTP_AUTHENTICATION.getValue(),
			UseType.USE_TYPE_TOTP_AUTHENTICATION.getValue(),
			UseType.USE_TYPE_FIDO_AUTHENTICATION_FINISHED.getValue(),
			UseType.USE_TYPE_SMS_OTP_AUTHENTICATION.getValue()
	};

	/**
	 * Standard UseTypes for all management actions
	 */
	public static final int[] managementUseTypes = {
			UseType.USE_TYPE_CREATE_SECSIGN_ID.getValue(),
			UseType.USE_TYPE_ENABLE_RESTORATION.getValue(),
			UseType.USE_TYPE_DISABLE_RESTORATION.getValue(),
			UseType.USE_TYPE_RESTORE_SECSIGN_ID.getValue(),
			UseType.USE_TYPE_UPDATE_KEY.getValue(),
			UseType.USE_TYPE_UPDATE_PERSON.getValue(),
			UseType.USE_TYPE_DELETE_MOBILE_DEVICE.getValue(),
			UseType.USE_TYPE_LOCK_SECSIGN_ID.getValue(),
			UseType.USE_TYPE_LOCK_SECSIGN_ID_IRRECOVERABLY.getValue(),
			UseType.USE_TYPE_UNLOCK_SECSIGN_ID.getValue(),
			UseType.USE_TYPE_MIGRATED_SECSIGN_ID.getValue()
	};

	/**
	 * Constructor
	 * @param ctx - request context
	 * @param session - db session
	 */
	public SecSignIdUseTypeStore(RequestContext ctx, DbSessionConfig session) {
		// Both arguments go straight to the base store; this class declares no instance fields of
		// its own.
		super(ctx, session);
	}

	/**
	 * Supplies a new, empty SecSignIDUseType for the base store; each call creates a separate
	 * object.
	 */
	@Override
	protected SecSignIDUseType newEntity() {
		return new SecSignIDUseType();
	}

	/**
	 * Seed the use type table.
	 *
	 * @throws SQLException if a db access error occurs
	 */
	public void seedUseTypes(Connection c) throws SQLException, ServiceException, ValidationException {
		// Iterates over every enum value, so a constant added to UseType gets a row on the next
		// seed run; each iteration builds its own new entity.
		for(SecSignIDUseType.UseType enumUseType : SecSignIDUseType.UseType.values()) {
			SecSignIDUseType useType = new SecSignIDUseType();
			// The enum's int value is widened to a Long and used as the id, e.g. a constant whose
			// getValue() is 12 becomes id 12L; the description is not yet set when count is
			// called.
			useType.setId(Long.valueOf(enumUseType.getValue()));
			// Asks the inherited count how many rows match this entity, using the caller's
			// connection.
			long count = count(useType, c);

			// Only a zero count leads to an insert, so running the seed again leaves existing rows
			// and their descriptions as they are; changed message texts never reach rows already
			// present.
			if( count == 0) {
				// For an enum value without a case in describeUseType, the inserted description is
				// the empty string.
				useType.setDescription(describeUseType(enumUseType));
				insert(useType, c);
			}
		}
	}

	/**
	 * Get the description of a given use type
	 *
	 * @param enumUseType identifier of the use type
	 * @return the description
	 */
	private static String describeUseType(UseType enumUseType) {
		// The default branch returns this starting value unchanged for any constant not listed
		// below.
		String description = "";
		// Each case maps one UseType constant to one fixed message key; a constant with no case
		// here is seeded with an empty description.
		switch (enumUseType) {
		case USE_TYPE_CREATE_SECSIGN_ID:
			// Every branch passes the same locale "en" and the same false flag, so the
			// descriptions stored by the seed do not depend on any request's locale.
			description = LocalizationUtils.getLocalizedMessage("50011176", "en", false);
			break;
		case USE_TYPE_CREATE_AUTH_SESSION:
			description = LocalizationUtils.getLocalizedMessage("50011177", "en", false);
			break;
		case USE_TYPE_AUTHENTICATE_SESSION:
			description = LocalizationUtils.getLocalizedMessage("50011178", "en", false);
			break;
		case USE_TYPE_DENY_SESSION:
			description = LocalizationUtils.getLocalizedMessage("50011179", "en", false);
			break;
		case USE_TYPE_CANCEL_SESSION:
			description = LocalizationUtils.getLocalizedMessage("50011180", "en", false);
			break;
		case USE_TYPE_RELEASE_SESSION:
			description = LocalizationUtils.getLocalizedMessage("50011181", "en", false);
			break;
		case USE_TYPE_LOCK_SECSIGN_ID:
			description = LocalizationUtils.getLocalizedMessage("50011182", "en", false);
			break;
		case USE_TYPE_LOCK_SECSIGN_ID_IRRECOVERABLY:
			description = LocalizationUtils.getLocalizedMessage("50011183", "en", false);
			break;
		case USE_TYPE_UNLOCK_SECSIGN_ID:
			description = LocalizationUtils.getLocalizedMessage("50011184", "en", false);
			break;
		case USE_TYPE_SEND_LOCK_TICKET:
			description = LocalizationUtils.getLocalizedMessage("50011185", "en", false);
			break;
		case USE_TYPE_UPDATE_PERSON:
			description = LocalizationUtils.getLocalizedMessage("50011186", "en", false);
			break;
		case USE_TYPE_UPDATE_KEY:
			description = LocalizationUtils.getLocalizedMessage("50011187", "en", false);
			break;
		case USE_TYPE_UPDATE_DEVICE_TOKEN:
			description = LocalizationUtils.getLocalizedMessage("50011188", "en", false);
			break;
		case USE_TYPE_RESET_DEVICE_TOKEN:
			description = LocalizationUtils.getLocalizedMessage("50011189", "en", false);
			break;
		case USE_TYPE_FAILED_AUTH:
			description = LocalizationUtils.getLocalizedMessage("50011190", "en", false);
			break;
		case USE_TYPE_FAILED_KEY_CHANGE_AUTH:
			description = LocalizationUtils.getLocalizedMessage("50011191", "en", false);
			break;
		case USE_TYPE_RESET_CONSECUTIVE_FAILED_AUTH_COUNT:
			description = LocalizationUtils.getLocalizedMessage("50011192", "en", false);
			break;
		case USE_TYPE_RESET_ALL_FAILED_AUTH_COUNT:
			description = LocalizationUtils.getLocalizedMessage("50011193", "en", false);
			break;
		case USE_TYPE_SEND_EMAIL:
			description = LocalizationUtils.getLocalizedMessage("50011194", "en", false);
			break;
		case USE_TYPE_QUERY_PURCHASED_PRODUCTS:
			description = LocalizationUtils.getLocalizedMessage("50011195", "en", false);
			break;
		case USE_TYPE_VALIDATE_RESTORATION_CODE:
			description = LocalizationUtils.getLocalizedMessage("50011196", "en", false);
			break;
		case USE_TYPE_ENABLE_RESTORATION:
			description = LocalizationUtils.getLocalizedMessage("50011197", "en", false);
			break;
		case USE_TYPE_DISABLE_RESTORATION:
			description = LocalizationUtils.getLocalizedMessage("50011198", "en", false);
			break;
		case USE_TYPE_VERIFY_CHALLENGE_RESPONSE:
			description = LocalizationUtils.getLocalizedMessage("50011199", "en", false);
			break;
		case USE_TYPE_RESTORE_SECSIGN_ID:
			description = LocalizationUtils.getLocalizedMessage("50011200", "en", false);
			break;
		case USE_TYPE_CONFIRM_MAILADDRESS_SECSIGN_ID:
			description = LocalizationUtils.getLocalizedMessage("50011201", "en", false);
			break;
		case USE_TYPE_DELETE_MOBILE_DEVICE:
			description = LocalizationUtils.getLocalizedMessage("50011202", "en", false);
			break;
		case USE_TYPE_PASSWORD_AUTHENTICATION:
			description = LocalizationUtils.getLocalizedMessage("70000768", "en", false);
			break;
		case USE_TYPE_FAILED_PASSWORD_AUTH:
			description = LocalizationUtils.getLocalizedMessage("50011366", "en", false);
			break;
		case USE_TYPE_SEND_OTP_BY_MAIL:
			description = LocalizationUtils.getLocalizedMessage("70000384", "en", false);
			break;
		case USE_TYPE_EMAIL_OTP_AUTHENTICATION:
			description = LocalizationUtils.getLocalizedMessage("70000376", "en", false);
			break;
		case USE_TYPE_FAILED_EMAIL_OTP_AUTH:
			description = LocalizationUtils.getLocalizedMessage("70000377", "en", false);
			break;
			
		// Cases are not kept in enum order; the switch matches by constant, so their position here
		// does not change the result.
		case USE_TYPE_MIGRATED_SECSIGN_ID:
			description = LocalizationUtils.getLocalizedMessage("50012227", "en", false);
			break;
		case USE_TYPE_SUSPEND_SESSION:
			description = LocalizationUtils.getLocalizedMessage("30000452", "en", false);
			break;
		case USE_TYPE_TOTP_AUTHENTICATION:
			description = LocalizationUtils.getLocalizedMessage("70000382", "en", false);
			break;
		case USE_TYPE_FAILED_TOTP_AUTH:
			description = LocalizationUtils.getLocalizedMessage("70000383", "en", false);
			break;
		case USE_TYPE_SEND_OTP_BY_SMS:
			description = LocalizationUtils.getLocalizedMessage("30000453", "en", false);
			break;
		case USE_TYPE_SEND_OTP_BY_VOICE_CALL:
			description = LocalizationUtils.getLocalizedMessage("30000462", "en", false);
			break;
		case USE_TYPE_SMS_OTP_AUTHENTICATION:
			description = LocalizationUtils.getLocalizedMessage("70000378", "en", false);
			break;
		case USE_TYPE_FAILED_SMS_OTP_AUTH:
			description = LocalizationUtils.getLocalizedMessage("70000379", "en", false);
			break;
		case USE_TYPE_LDAP_IMPORT_SECSIGN_ID:
			description = LocalizationUtils.getLocalizedMessage("30000454", "en", false);
			break;
		case USE_TYPE_LDAP_ENROLL_SECSIGN_ID:
			description = LocalizationUtils.getLocalizedMessage("30000455", "en", false);
			break;
		case USE_TYPE_CSV_IMPORT_SECSIGN_ID:
			description = LocalizationUtils.getLocalizedMessage("30000456", "en", false);
			break;
		case USE_TYPE_SIGN_UP_SECSIGN_ID:
			description = LocalizationUtils.getLocalizedMessage("30000457", "en", false);
			break;
		case USE_TYPE_FIDO_REGISTRATION_STARTED:
			description = LocalizationUtils.getLocalizedMessage("30000458", "en", false);
			break;
		case USE_TYPE_FIDO_AUTHENTICATION_FINISHED:
			description = LocalizationUtils.getLocalizedMessage("70000380", "en", false);
			break;
		case USE_TYPE_FAILED_FIDO_AUTH:
			description = LocalizationUtils.getLocalizedMessage("70000381", "en", false);
			break;
		case USE_TYPE_FIDO_AUTHENTICATION_STARTED:
			description = LocalizationUtils.getLocalizedMessage("30000459", "en", false);
			break;
		case USE_TYPE_FIDO_REGISTRATION_FINISHED:
			description = LocalizationUtils.getLocalizedMessage("30000460", "en", false);
			break;
		case USE_TYPE_SEND_SMS:
			description = LocalizationUtils.getLocalizedMessage("30000461", "en", false);
			break;
		/*
		 * OIDC and SAML SP logins
		 */
		case USE_TYPE_OIDC_SP_LOGIN:
			// The two SP login codes are members of sessionAuthUseTypes but not of
			// authenticationUseTypes.
			description = LocalizationUtils.getLocalizedMessage("30000450", "en", false);
			break;
		case USE_TYPE_SAML_SP_LOGIN:
			description = LocalizationUtils.getLocalizedMessage("30000451", "en", false);
			break;
		// Any constant without its own case ends here and keeps the empty string.
		default:
			break;
		}
		// Returns the empty string when no case matched; otherwise it returns whatever the
		// localization lookup produced for that key.
		return description;
	}
}
