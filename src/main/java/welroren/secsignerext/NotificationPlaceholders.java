/*
 * Lists, for each mail kind, the placeholder names its template offers, and picks out the one
 * signature URL placeholder for the kinds that carry it. getUrlKeys maps four signature-request
 * and reminder kinds to a single URL key. getBundleIdForPattern turns either of those two keys
 * into a fixed bundle id string. getPlaceholders builds the full placeholder list for a kind, and
 * for those four kinds that list also holds the key getUrlKeys returns. Every method is static and
 * keeps no state, so calls may come in any order.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Only static lookups: a mail kind or key goes in, and a new array, list or string comes back, or
 * null where no entry exists.
 */
public class NotificationPlaceholders {
	
	/**
	 * Returns a new one-element array for each call, so callers may change it freely. Kinds that
	 * are not listed get null, not an empty array, so callers must check before looping. A null
	 * mailKind throws NullPointerException at the enum switch.
	 */
	static String[] getUrlKeys(EMailPatternKind mailKind) {
		// There is no default branch: any kind without a case falls out of the switch to the null
		// return below.
		switch (mailKind) {
			// Both external kinds share one case body through fall-through, so each yields the
			// external signature URL key.
			case SIGNATURE_PORTAL_EXTERNAL_SIGNATURE_REQUESTED:
			case SIGNATURE_PORTAL_ON_REMINDER_REMIND_WORKFLOW_EXTERNAL: {
				return new String[] {
						"SIGNATURE_PORTAL_EXT_SIGNATURE_URL"
					};
			}
			// The signer request and the signer reminder both yield the internal signature URL
			// key, the one getPlaceholders also lists for these kinds.
			case SIGNATURE_PORTAL_SIGNATURE_REQUESTED:
			case SIGNATURE_PORTAL_ON_REMINDER_REMIND_SIGNER: {
				return new String[] {
						"SIGNATURE_PORTAL_SIGNATURE_URL"
					};
			}
		}
		//
		return null;
	}
	
	static String getBundleIdForPattern(final @NotNull String paramKey) {
		// A switch on a null String would also throw NullPointerException, but without this
		// message, so the check goes first.
		if (null==paramKey) {
			throw new NullPointerException("Cannot get local bundle id for mandatory value pattern. Pattern name is null.");
		}
		//
		switch (paramKey) {
			// Each key that getUrlKeys can return has a case here, so passing its result through
			// this method never yields null.
			case "SIGNATURE_PORTAL_EXT_SIGNATURE_URL": return "60009000";
			case "SIGNATURE_PORTAL_SIGNATURE_URL": return "60009001";
		}
		//
		return null;
	}
	
	@NotNull
	public static List<MailPlaceholder> getPlaceholders(final EMailPatternKind mailKind) {
		// A new list per call keeps callers from seeing each other's changes. It is filled by at
		// most one case group below.
		final List<MailPlaceholder> placeholders = new ArrayList<MailPlaceholder>();
		//
		switch (mailKind) {
			
		// These five external-participant kinds share seven placeholders. The external signature
		// URL is offered even to the finished, rejected and error mails, though getUrlKeys reports
		// it only for the request and the reminder.
		case SIGNATURE_PORTAL_EXTERNAL_SIGNATURE_REQUESTED:
		case SIGNATURE_PORTAL_ON_REMINDER_REMIND_WORKFLOW_EXTERNAL:
		case SIGNATURE_PORTAL_FINISHED_WORKLFOW_INFORM_WORKFLOW_EXTERNAL:
		case SIGNATURE_PORTAL_REJECTED_WORKLFOW_INFORM_WORKFLOW_EXTERNAL:
		case SIGNATURE_PORTAL_ON_ERROR_WORKLFOW_INFORM_WORKFLOW_EXTERNAL:
			placeholders.add(MailPlaceholder.of("WORKFLOW_NAME"));
			placeholders.add(MailPlaceholder.of("DOCUMENT_NAMES"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_SIGNER_NOTE"));
			placeholders.add(MailPlaceholder.of("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS"));
			placeholders.add(MailPlaceholder.of("SIGNATURE_PORTAL_EXT_SIGNATURE_URL"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_STARTER_NAME"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_STARTER_MAIL"));
			break;
			
		// Thirteen kinds share the same twenty-two placeholders here, including the invalidated
		// mails sent to the workflow starter and to external participants. So every one of these
		// kinds offers the signer's name and id fields.
		case SIGNATURE_PORTAL_SIGNATURE_REQUESTED:
		case SIGNATURE_PORTAL_ON_REMINDER_REMIND_SIGNER:
		case SIGNATURE_PORTAL_ON_DELEGATION_INFORM_SIGNER:
		case SIGNATURE_PORTAL_FINISHED_WORKLFOW_INFORM_SIGNER:
		case SIGNATURE_PORTAL_REJECTED_WORKLFOW_INFORM_SIGNER:
		case SIGNATURE_PORTAL_ON_ERROR_WORKLFOW_INFORM_SIGNER:
		case SIGNATURE_PORTAL_INVALIDATED_WORKLFOW_INFORM_SIGNER:
		case SIGNATURE_PORTAL_INVALIDATED_WORKLFOW_INFORM_WORKFLOW_STARTER:
		case SIGNATURE_PORTAL_INVALIDATED_WORKLFOW_INFORM_WORKFLOW_EXTERNAL:
		case SIGNATURE_PORTAL_ON_REMINDER_REMIND_WORKFLOW_STARTER:
		case SIGNATURE_PORTAL_ON_WAITING_FOR_PLACEHOLDER_TO_BE_SET_INFORM_WORKFLOW_STARTER:
		case SIGNATURE_PORTAL_ON_ACTION_NO_LONGER_NECESSARY_INFORM_SIGNER:
		case SIGNATURE_PORTAL_ON_ACTION_NO_LONGER_NECESSARY_INFORM_EXTERNAL:
			placeholders.add(MailPlaceholder.of("WORKLOW_SIGNER_FIRSTNAME"));
			placeholders.add(MailPlaceholder.of("WORKLOW_SIGNER_LASTNAME"));
			placeholders.add(MailPlaceholder.of("WORKLOW_SIGNER_SECSIGNID"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_NAME"));
			placeholders.add(MailPlaceholder.of("DOCUMENT_NAMES"));
			placeholders.add(MailPlaceholder.of("INVALIDATED_DOCUMENT_NAMES"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_CREATE_DATE"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_START_DATE"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_ACTION"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_REJECTION_DATE"));
			placeholders.add(MailPlaceholder.of("SIGNATURE_PORTAL_DASHBOARD_URL"));
			placeholders.add(MailPlaceholder.of("SIGNATURE_PORTAL_SIGNATURE_URL"));
			placeholders.add(MailPlaceholder.of("SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_STARTER_NAME"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_STARTER_MAIL"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_NEXT_SIGNER_NAME"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_PREV_SIGNER_NAME"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_NOTE"));
			placeholders.add(MailPlaceholder.of("PORTFOLIO_NOTE"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_SIGNER_NOTE"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_SERVICE_NAME"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_URL"));
			break;
			
		// Each case below ends with break, so only one group's placeholders are added. The order
		// of the adds is the order of the returned list.
		case ADDRESS_CONFIRMATION:
			placeholders.add(MailPlaceholder.of("SECSIGNID"));
			placeholders.add(MailPlaceholder.of("USER_NAME"));
			placeholders.add(MailPlaceholder.of("EMAIL_ADDRESS"));
			placeholders.add(MailPlaceholder.of("CONFIRMATION_LINK"));
			placeholders.add(MailPlaceholder.of("EMAIL_CONFIRMATION_TICKET_TIMEOUT_STR"));
			break;
			
		// Lock mails give the ticket timeout as seconds. The address confirmation above uses a
		// string form instead.
		case LOCK_SECSIGNID:
			placeholders.add(MailPlaceholder.of("SECSIGNID"));
			placeholders.add(MailPlaceholder.of("USER_NAME"));
			placeholders.add(MailPlaceholder.of("LOCK_TICKET_LINK"));
			placeholders.add(MailPlaceholder.of("LOCK_TICKET_TIMEOUT_SECONDS"));
			break;
			
		// The e-mailed restoration code includes EMAIL_ADDRESS. The SMS variant further down lists
		// only the first three entries.
		case RESTORATION_CODE:
			placeholders.add(MailPlaceholder.of("SECSIGNID"));
			placeholders.add(MailPlaceholder.of("USER_NAME"));
			placeholders.add(MailPlaceholder.of("GENERATED_EPHEMERAL_RESTORATION_CODE"));
			placeholders.add(MailPlaceholder.of("EMAIL_ADDRESS"));
			break;

		// Onboarding and internal account creation share the same five placeholders, including the
		// user password.
		case INITIAL_LOGIN_ONBOARDING:
		case ACCOUNT_CREATED_INTERN:
			placeholders.add(MailPlaceholder.of("SECSIGNID"));
			placeholders.add(MailPlaceholder.of("USER_NAME"));
			placeholders.add(MailPlaceholder.of("USER_PASSWORD"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_URL"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_SERVICE_NAME"));
			break;
			
		// All four OTP kinds, whether sent by e-mail or SMS, offer only the user identity and the
		// OTP itself.
		case OTP_EMAIL:
		case GENERAL_CONFIRMATION_WITH_SMS_OTP:
		case NEW_TELEPHONE_NUMBER_CONFIRMATION_WITH_SMS_OTP:
		case GENERAL_CONFIRMATION_WITH_MAIL_OTP:
			placeholders.add(MailPlaceholder.of("SECSIGNID"));
			placeholders.add(MailPlaceholder.of("USER_NAME"));
			placeholders.add(MailPlaceholder.of("OTP"));
			break;
		
		case IMPORTED_USER:
			placeholders.add(MailPlaceholder.of("SECSIGNID"));
			placeholders.add(MailPlaceholder.of("USER_NAME"));
			break;
			
		// Both LASTNAME and SUBJECT_SURNAME are offered, so a template may use either form of the
		// surname.
		case INITIAL_PASSWORD_FOR_GENERATED_USER_CERT:
			placeholders.add(MailPlaceholder.of("LASTNAME"));
			placeholders.add(MailPlaceholder.of("USER_NAME"));
			placeholders.add(MailPlaceholder.of("SUBJECT_SURNAME")); 
			placeholders.add(MailPlaceholder.of("INITIAL_PASSWORD"));
			break;
			
		case SIGNUP_INVITATION:
			placeholders.add(MailPlaceholder.of("EMAIL_ADDRESS"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_URL"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_SERVICE_NAME"));
			placeholders.add(MailPlaceholder.of("SIGNUP_LINK"));
			break;
			
		// Same as the plain OTP mail plus a return URL and a link, listed ahead of the identity
		// fields.
		case OTP_EMAIL_WITH_URL:
			placeholders.add(MailPlaceholder.of("OTP_RETURN_URL"));
			placeholders.add(MailPlaceholder.of("OTP_LINK"));
			placeholders.add(MailPlaceholder.of("OTP"));
			placeholders.add(MailPlaceholder.of("SECSIGNID"));
			placeholders.add(MailPlaceholder.of("USER_NAME"));
			break;
			
		// Both the raw and the URL-encoded forms of the OTP and the address are offered, the
		// encoded ones for use inside the link.
		case PASSWORD_FORGOTTEN:
			placeholders.add(MailPlaceholder.of("OTP_URLENCODED"));
			placeholders.add(MailPlaceholder.of("EMAIL_ADDRESS_URLENCODED"));
			placeholders.add(MailPlaceholder.of("OTP_LINK"));
			placeholders.add(MailPlaceholder.of("EMAIL_ADDRESS"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_URL"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_SERVICE_NAME"));
			break;
			
		// Differs from RESTORATION_CODE only in lacking EMAIL_ADDRESS.
		case RESTORATION_CODE_BY_SMS:
			placeholders.add(MailPlaceholder.of("SECSIGNID"));
			placeholders.add(MailPlaceholder.of("USER_NAME"));
			placeholders.add(MailPlaceholder.of("GENERATED_EPHEMERAL_RESTORATION_CODE"));
			break; 
		
		case CHANGED_MOBILE_PHONE_NUMBER_NOTICE:
			placeholders.add(MailPlaceholder.of("SECSIGNID"));
			placeholders.add(MailPlaceholder.of("USER_NAME"));
			placeholders.add(MailPlaceholder.of("MOBILE_PHONE_NUMBER"));
			break; 
			
		case LOGIN_PERMISSION_MUST_BE_CHECKED:
			placeholders.add(MailPlaceholder.of("SECSIGNID"));
			placeholders.add(MailPlaceholder.of("USER_NAME"));
			break;
			
		// Same five names as OTP_EMAIL_WITH_URL, but with the identity fields first.
		case INVITATION_TO_SIGNATURE_CONTINGENT:
			placeholders.add(MailPlaceholder.of("SECSIGNID"));
			placeholders.add(MailPlaceholder.of("USER_NAME"));
			placeholders.add(MailPlaceholder.of("OTP_RETURN_URL"));
			placeholders.add(MailPlaceholder.of("OTP_LINK"));
			placeholders.add(MailPlaceholder.of("OTP"));
			break;

		// The warning before expiry and the notice after it share one list, including the buy link
		// and the product title.
		case USER_CONTINGENT_DEMO_EXPIRES_SOON:
		case USER_CONTINGENT_DEMO_EXPIRED:
			placeholders.add(MailPlaceholder.of("USER_NAME"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_SERVICE_NAME"));
			placeholders.add(MailPlaceholder.of("VALID_NOT_AFTER"));
			placeholders.add(MailPlaceholder.of("USER_CONTINGENT_BUY_LINK"));
			placeholders.add(MailPlaceholder.of("USER_CONTINGENT_PRODUCT_TITLE"));
			break;
			
		// Offers the request content together with its problems and the violation reason, so one
		// template can report a failed request.
		case CERTIFICATE_SIGNING_REQUEST:
			placeholders.add(MailPlaceholder.of("USER_NAME"));
			placeholders.add(MailPlaceholder.of("EMAIL_ADDRESS"));
			placeholders.add(MailPlaceholder.of("CERT_PROFILE"));
			placeholders.add(MailPlaceholder.of("CERT_REQUEST_CONTENT"));
			placeholders.add(MailPlaceholder.of("CERT_REQUEST_PROBLEMS"));
			placeholders.add(MailPlaceholder.of("CERT_REQUEST_VIOLATION_REASON"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_URL"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_SERVICE_NAME"));
			break;

		// The break sits at case indentation but still ends this case; without it the softkey
		// placeholders would be appended too.
		case SMARTCARD_RENEWAL_INVITATION:
			placeholders.add(MailPlaceholder.of("USER_NAME"));
			placeholders.add(MailPlaceholder.of("DAYS_TO_EXPIRY"));
			placeholders.add(MailPlaceholder.of("SMARTCARD_SERIAL_NUMBER"));
			placeholders.add(MailPlaceholder.of("RENEWAL_AUTH_CODE"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_URL"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_SERVICE_NAME"));
		break;
		
		case SOFTKEY_DOWNLOAD_LINK:
			placeholders.add(MailPlaceholder.of("USER_NAME"));
			placeholders.add(MailPlaceholder.of("SOFTKEY_DOWNLOAD_AUTH_CODE"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_URL"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_SERVICE_NAME"));
			break;
			
		// The rejected variant below differs only by adding CERT_REQUEST_REJECT_REASON.
		case REQUESTED_CERTIFICATE_ISSUED:
			placeholders.add(MailPlaceholder.of("CERT_REQUEST_DATE"));
			placeholders.add(MailPlaceholder.of("SUBJECT_NAME"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_URL"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_SERVICE_NAME"));
			break;
			
		case REQUESTED_CERTIFICATE_REJECTED:
			placeholders.add(MailPlaceholder.of("CERT_REQUEST_DATE"));
			placeholders.add(MailPlaceholder.of("SUBJECT_NAME"));
			placeholders.add(MailPlaceholder.of("CERT_REQUEST_REJECT_REASON"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_URL"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_SERVICE_NAME"));
			break;
		
		// Carries a single placeholder and no user identity fields.
		case APP_RESTORATION_LINK:
			placeholders.add(MailPlaceholder.of("ACTIVATION_LINK"));
			break;
			
		case SIGNATURE_PORTAL_EXTERNAL_SIGNATURE_OTP:
			placeholders.add(MailPlaceholder.of("FIRSTNAME"));
			placeholders.add(MailPlaceholder.of("LASTNAME"));
			placeholders.add(MailPlaceholder.of("SECSIGNID"));
			placeholders.add(MailPlaceholder.of("USER_NAME"));
			placeholders.add(MailPlaceholder.of("EMAIL_ADDRESS"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_URL"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_SERVICE_NAME"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_NAME"));
			break;
			
		// These three workflow outcome mails offer only the workflow name and the server fields.
		case SIGNATURE_PORTAL_FINISHED_WORKLFOW:
		case SIGNATURE_PORTAL_ERROR_WORKLFOW:
		case SIGNATURE_PORTAL_REJECTED_DENIED_WORKLFOW:
			placeholders.add(MailPlaceholder.of("WORKFLOW_NAME"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_URL"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_SERVICE_NAME"));
			break;
			
		// Matches the external group above without SIGNATURE_PORTAL_EXT_SIGNATURE_URL, so
		// delegation notices to externals carry no signing link.
		case SIGNATURE_PORTAL_ON_DELEGATION_INFORM_WORKFLOW_EXTERNAL:
			placeholders.add(MailPlaceholder.of("WORKFLOW_NAME"));
			placeholders.add(MailPlaceholder.of("DOCUMENT_NAMES"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_SIGNER_NOTE"));
			placeholders.add(MailPlaceholder.of("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_STARTER_NAME"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_STARTER_MAIL"));
			break;
			
		// Holds the signer group's list without the signer first name, last name, id and
		// invalidated document names: eighteen entries, in a slightly different order.
		case SIGNATURE_PORTAL_FINISHED_WORKLFOW_INFORM_WORKFLOW_STARTER:
		case SIGNATURE_PORTAL_REJECTED_WORKLFOW_INFORM_WORKFLOW_STARTER:
		case SIGNATURE_PORTAL_ON_ERROR_WORKLFOW_INFORM_WORKFLOW_STARTER:
		case SIGNATURE_PORTAL_INFORMATION_MAIL_FOR_CREATED_WORKFLOWS_WAITING_TO_BE_STARTED:
		case SIGNATURE_PORTAL_INFORMATION_MAIL_REFUSED_PORTFOLIO:
		case SIGNATURE_PORTAL_INFORMATION_MAIL_EID_NAMES_DONT_MATCH:
			placeholders.add(MailPlaceholder.of("WORKFLOW_NAME"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_CREATE_DATE"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_START_DATE"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_ACTION"));
			placeholders.add(MailPlaceholder.of("DOCUMENT_NAMES"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_REJECTION_DATE"));
			placeholders.add(MailPlaceholder.of("SIGNATURE_PORTAL_DASHBOARD_URL"));
			placeholders.add(MailPlaceholder.of("SIGNATURE_PORTAL_SIGNATURE_URL"));
			placeholders.add(MailPlaceholder.of("SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_STARTER_NAME"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_STARTER_MAIL"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_NEXT_SIGNER_NAME"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_PREV_SIGNER_NAME"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_NOTE"));
			placeholders.add(MailPlaceholder.of("PORTFOLIO_NOTE"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_SIGNER_NOTE"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_SERVICE_NAME"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_URL"));
			break;
			
		// Like the starter group above, but without WORKFLOW_REJECTION_DATE and with
		// WORKFLOW_APPROVAL added after the previous signer.
		case SIGNATURE_PORTAL_INFORM_WORKFLOW_STARTER_FOR_WORKFLOW_APPROVAL:
			placeholders.add(MailPlaceholder.of("WORKFLOW_NAME"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_CREATE_DATE"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_START_DATE"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_ACTION"));
			placeholders.add(MailPlaceholder.of("DOCUMENT_NAMES"));
			placeholders.add(MailPlaceholder.of("SIGNATURE_PORTAL_DASHBOARD_URL"));
			placeholders.add(MailPlaceholder.of("SIGNATURE_PORTAL_SIGNATURE_URL"));
			placeholders.add(MailPlaceholder.of("SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_STARTER_NAME"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_STARTER_MAIL"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_NEXT_SIGNER_NAME"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_PREV_SIGNER_NAME"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_APPROVAL"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_NOTE"));
			placeholders.add(MailPlaceholder.of("PORTFOLIO_NOTE"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_SIGNER_NOTE"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_SERVICE_NAME"));
			placeholders.add(MailPlaceholder.of("ID_SERVER_URL"));
			break;
			
		// Password reset and registration confirmations share the same five OTP and address names,
		// raw and URL-encoded.
		case CONFIRM_OTP_FOR_PASSWORD_RESET:
		case CONFIRM_OTP_FOR_REGISTRATION:
			placeholders.add(MailPlaceholder.of("OTP"));
			placeholders.add(MailPlaceholder.of("OTP_URLENCODED"));
			placeholders.add(MailPlaceholder.of("EMAIL_ADDRESS"));
			placeholders.add(MailPlaceholder.of("EMAIL_ADDRESS_URLENCODED"));
			placeholders.add(MailPlaceholder.of("OTP_LINK"));
			break;
			
		// This kind yields six entries, with WORKFLOW_STARTER_NAME first. The three kinds below it
		// yield only the shared five.
		case SIGNATURE_PORTAL_INFORMATION_MAIL_FOR_DELETION_OF_PORTFOLIOS:
			placeholders.add(MailPlaceholder.of("WORKFLOW_STARTER_NAME"));
			// falls through to the placeholders shared by all deletion mails
		case SIGNATURE_PORTAL_INFORMATION_MAIL_FOR_DELETED_EXPIRED_WORKFLOWS_PORTFOLIOS:
		case SIGNATURE_PORTAL_INFORMATION_MAIL_FOR_DELETED_INACTIVE_WORKFLOWS_PORTFOLIOS:
		case SIGNATURE_PORTAL_INFORMATION_MAIL_FOR_DELETED_ARCHIVED_WORKFLOWS_PORTFOLIOS:
			// Deletion mails report a count and a listing of portfolios, not a single workflow
			// name.
			placeholders.add(MailPlaceholder.of("DELETION_OPERATION_NAME"));
			placeholders.add(MailPlaceholder.of("NUMBER_DELETED_PORTFOLIOS"));
			placeholders.add(MailPlaceholder.of("DELETED_PORTFOLIOS"));
			placeholders.add(MailPlaceholder.of("DELETION_DATE"));
			placeholders.add(MailPlaceholder.of("DELETION_STATUS"));
			break;
			
		case SEND_PORTFOLIO:
			placeholders.add(MailPlaceholder.of("WORKFLOW_NAME"));
			placeholders.add(MailPlaceholder.of("DOCUMENT_NAMES"));
			break;
				
		// Sent with a portfolio count and listing plus the dashboard link, not a per-workflow
		// signing link.
		case SIGNATURE_PORTAL_WARNING_WORKFLOW_EXPIRATION:
			placeholders.add(MailPlaceholder.of("NUMBER_PORTFOLIOS"));
			placeholders.add(MailPlaceholder.of("PORTFOLIOS"));
			placeholders.add(MailPlaceholder.of("EXPIRATION_DATE"));
			placeholders.add(MailPlaceholder.of("SIGNATURE_PORTAL_DASHBOARD_URL"));
			break;
			
		// The signer warning links to the signature page. The expiry notice below links to the
		// dashboard instead.
		case SIGNATURE_PORTAL_WARNING_WORKFLOW_EXPIRATION_SIGNER:
			placeholders.add(MailPlaceholder.of("WORKFLOW_NAME"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_START_DATE"));
			placeholders.add(MailPlaceholder.of("EXPIRATION_DATE"));
			placeholders.add(MailPlaceholder.of("DOCUMENT_NAMES"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_SIGNER_NOTE"));
			placeholders.add(MailPlaceholder.of("SIGNATURE_PORTAL_SIGNATURE_URL"));
			break;
			
		case SIGNATURE_PORTAL_EXPIRED_WORKFLOW_INFORM_PARTICIPANT:
			placeholders.add(MailPlaceholder.of("WORKFLOW_NAME"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_START_DATE"));
			placeholders.add(MailPlaceholder.of("EXPIRATION_DATE"));
			placeholders.add(MailPlaceholder.of("DOCUMENT_NAMES"));
			placeholders.add(MailPlaceholder.of("WORKFLOW_SIGNER_NOTE"));
			placeholders.add(MailPlaceholder.of("SIGNATURE_PORTAL_DASHBOARD_URL"));
			break;
			
		// Certificate expiry warnings and the remote identification warning below both open with
		// first and last name, then a provider and a date.
		case SIGNATURE_PORTAL_WARNING_SECSIGNER_CERTIFICATE_EXPIRATION:
			placeholders.add(MailPlaceholder.of("FIRSTNAME"));
			placeholders.add(MailPlaceholder.of("LASTNAME"));
			placeholders.add(MailPlaceholder.of("CERTIFICATE_ISSUER"));
			placeholders.add(MailPlaceholder.of("EXPIRATION_DATE"));
			break;
			
		case SIGNATURE_PORTAL_WARNING_REMOTE_SIGNATURE_ACCOUNT_IDENTIFICATION_EXPIRATION:
			placeholders.add(MailPlaceholder.of("FIRSTNAME"));
			placeholders.add(MailPlaceholder.of("LASTNAME"));
			placeholders.add(MailPlaceholder.of("REMOTE_SIGNATURE_PROVIDER"));
			placeholders.add(MailPlaceholder.of("IDENTIFICATION_END_DATE"));
			break;
			
		// Adds REMAINING_QUOTA to the fields also used by the certificate expiry reminder below.
		case TIMESTAMP_QUOTA_EXPIRATION_REMINDER:
			placeholders.add(MailPlaceholder.of("USER_NAME"));
			placeholders.add(MailPlaceholder.of("DAYS_TO_EXPIRY"));
			placeholders.add(MailPlaceholder.of("VALID_NOT_AFTER"));
			placeholders.add(MailPlaceholder.of("REMAINING_QUOTA"));
			break;
			
		case CERT_EXPIRATION_REMINDER:
			placeholders.add(MailPlaceholder.of("USER_NAME"));
			placeholders.add(MailPlaceholder.of("DAYS_TO_EXPIRY"));
			placeholders.add(MailPlaceholder.of("VALID_NOT_AFTER"));
			break;
			
		case MISSING_FIXED_SIGNATURE_IMAGES_IN_USER_PROFILE:
			placeholders.add(MailPlaceholder.of("FIRSTNAME"));
			placeholders.add(MailPlaceholder.of("LASTNAME"));
			break;
			
		// Offers only SUBJECT and BODY as placeholders.
		case NOTIFICATION_REMINDER_MAIL_DESCRIPTION:
			placeholders.add(MailPlaceholder.of("SUBJECT"));
			placeholders.add(MailPlaceholder.of("BODY"));
			break;
			
		// Returns the shared immutable empty list instead of the list built above, which is then
		// discarded.
		default:
			return Collections.emptyList();
		}
		//
		return placeholders;
	}

}
