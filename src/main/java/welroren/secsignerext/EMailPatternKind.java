/*
 * Defines every kind of outgoing message template as an enum constant, with a numeric id, a
 * resource name, a group (SecSignID or SignaturePortal), and flags for SMS and push delivery. A
 * static map built from values() and keyed by getId lets fromId resolve a stored id back to its
 * constant, and listByGroupId filters that same map by the group's code. isAvailable checks the
 * licence of the current request, so the same constant can be available in one request and not in
 * another. EMailPatternKindDao.insertMissingTypes writes each constant's id, name and SMS flag as
 * a row, so these values are tied to stored data.
 */
package welroren.secsignerext;

import static welroren.secsignerext.EMailGroupTypeDao.MailGroupTypeKind.SecSignID;
import static welroren.secsignerext.EMailGroupTypeDao.MailGroupTypeKind.SignaturePortal;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailPttrnType;
import welroren.secsignerext.EMailGroupTypeDao.MailGroupTypeKind;

/**
 * getId is the BoTypeEnum hook; it returns the id boxed as Integer, and that id links a constant
 * to its EMailPttrnType row.
 */
public enum EMailPatternKind implements BoTypeEnum<EMailPttrnType> {
    /**
     * Placeholder kind with id -1 and an empty resource name. It overrides isAvailable so it is
     * never available under any licence, and insertMissingTypes skips it, so it never gets a row.
     */
    UNKNOWN_EMAIL_PATTERN_TYPE_ID(-1, "", SecSignID) {
        @Override
        public boolean isAvailable() {
            return false;
        }
    },
    /**
     * Each id equals the number prefix of its resource name, here 1 and "01_". insertMissingTypes
     * uses the id as the row id, so changing an id leaves the old row in place and inserts a new
     * one on the next run.
     */
    ADDRESS_CONFIRMATION(1, "01_e-mail_address_validation", SecSignID),
    LOCK_SECSIGNID(2, "02_lock_secsign_id", SecSignID),
    RESTORATION_CODE(3, "03_restoration_code_validation", SecSignID),

    /**
     * Ids 4 to 8 and 12 are not assigned, so fromId finds no constant for them.
     */
    INITIAL_LOGIN_ONBOARDING(9, "09_account_created", SecSignID),
    OTP_EMAIL(10, "10_otp_per_mail", SecSignID),
    ACCOUNT_CREATED_INTERN(11, "11_account_for_intern_user_created", SecSignID),

    IMPORTED_USER(13, "13_account_imported", SecSignID),
    INITIAL_PASSWORD_FOR_GENERATED_USER_CERT(14, "14_init_password_for_generated_certificate", SecSignID),

    SIGNUP_INVITATION(15, "15_signup_invitation", SecSignID),
    PASSWORD_FORGOTTEN(16, "16_password_forgotten", SecSignID),
    OTP_EMAIL_WITH_URL(17, "17_sending_otp_by_mail_with_url_link", SecSignID),

    /**
     * From here on, constants in the SignaturePortal group answer true to isSignaturePortal, and
     * their availability depends only on the portal licence.
     */
    SIGNATURE_PORTAL_EXTERNAL_SIGNATURE_REQUESTED(18, "18_signature_portal_-_external_signature", SignaturePortal),
    SIGNATURE_PORTAL_FINISHED_WORKLFOW(19, "19_signature_portal_-_closure_-_workflow_finished", SignaturePortal),
    SIGNATURE_PORTAL_ERROR_WORKLFOW(20, "20_signature_portal_-_closure_-_workflow_error", SignaturePortal),
    SIGNATURE_PORTAL_REJECTED_DENIED_WORKLFOW(21, "21_signature_portal_-_closure_-_workflow_rejected", SignaturePortal),
    SIGNATURE_PORTAL_EXTERNAL_SIGNATURE_OTP(22, "22_signature_portal_-_otp_for_external_signature", SignaturePortal),
    SIGNATURE_PORTAL_SIGNATURE_REQUESTED(23, "23_signature_portal_-_workflow_inform_to_sign", SignaturePortal),
    SIGNATURE_PORTAL_FINISHED_WORKLFOW_INFORM_SIGNER(24, "24_signature_portal_-_workflow_finished", SignaturePortal),
    SIGNATURE_PORTAL_FINISHED_WORKLFOW_INFORM_WORKFLOW_STARTER(25, "25_signature_portal_-_workflow_finished_for_workflow_starter", SignaturePortal),
    SIGNATURE_PORTAL_FINISHED_WORKLFOW_INFORM_WORKFLOW_EXTERNAL(26, "26_signature_portal_-_workflow_finished_for_external_signer", SignaturePortal),
    SIGNATURE_PORTAL_REJECTED_WORKLFOW_INFORM_SIGNER(27, "27_signature_portal_-_workflow_rejected", SignaturePortal),
    SIGNATURE_PORTAL_REJECTED_WORKLFOW_INFORM_WORKFLOW_STARTER(28, "28_signature_portal_-_workflow_rejected_for_workflow", SignaturePortal),
    SIGNATURE_PORTAL_REJECTED_WORKLFOW_INFORM_WORKFLOW_EXTERNAL(29, "29_signature_portal_-_workflow_rejected_for_external_signer", SignaturePortal),

    SIGNATURE_PORTAL_INFORM_WORKFLOW_STARTER_FOR_WORKFLOW_APPROVAL(30, "30_signature_portal_-_workflow_waiting_for_approval", SignaturePortal),
    SIGNATURE_PORTAL_ON_ERROR_WORKLFOW_INFORM_SIGNER(31, "31_signature_portal_-_workflow_error", SignaturePortal),
    SIGNATURE_PORTAL_ON_ERROR_WORKLFOW_INFORM_WORKFLOW_STARTER(32, "32_signature_portal_-_workflow_error_for_workflow_starter", SignaturePortal),
    SIGNATURE_PORTAL_ON_ERROR_WORKLFOW_INFORM_WORKFLOW_EXTERNAL(33, "33_signature_portal_-_workflow_error_for_external_user", SignaturePortal),

    SIGNATURE_PORTAL_ON_DELEGATION_INFORM_SIGNER(34, "34_signature_portal_-_workflow_delegation", SignaturePortal),
    SIGNATURE_PORTAL_ON_DELEGATION_INFORM_WORKFLOW_EXTERNAL(35, "35_signature_portal_-_workflow_delegation_for_external_signer", SignaturePortal),

    SIGNATURE_PORTAL_ON_REMINDER_REMIND_SIGNER(36, "36_signature_portal_-_workflow_reminding", SignaturePortal),
    SIGNATURE_PORTAL_ON_REMINDER_REMIND_WORKFLOW_EXTERNAL(37, "37_signature_portal_-_workflow_reminding_for_external_signer", SignaturePortal),
    SIGNATURE_PORTAL_ON_REMINDER_REMIND_WORKFLOW_STARTER(38, "38_signature_portal_-_workflow_reminding_open_workflows_for_workflow_starter", SignaturePortal),

    SIGNATURE_PORTAL_ON_WAITING_FOR_PLACEHOLDER_TO_BE_SET_INFORM_WORKFLOW_STARTER(39, "39_signature_portal_-_workflow_reminding_open_placeholder_for_workflow_starter", SignaturePortal),

    SIGNATURE_PORTAL_ON_ACTION_NO_LONGER_NECESSARY_INFORM_SIGNER(40, "40_signature_portal_-_workflow_inform_signer_no_action_required", SignaturePortal),
    SIGNATURE_PORTAL_ON_ACTION_NO_LONGER_NECESSARY_INFORM_EXTERNAL(41, "41_signature_portal_-_workflow_inform_signer_no_action_required_for_external_signer", SignaturePortal),

    /**
     * The order of the constants does not follow the groups: SecSignID and SignaturePortal kinds
     * are mixed after id 41. Only the group argument decides which licence check applies.
     */
    CONFIRM_OTP_FOR_REGISTRATION(42, "42_confirm_otp_to_register_account", SecSignID),
    CONFIRM_OTP_FOR_PASSWORD_RESET(43, "43_confirm_otp_to_reset_password", SecSignID),

    SIGNATURE_PORTAL_INFORMATION_MAIL_FOR_DELETED_EXPIRED_WORKFLOWS_PORTFOLIOS(44, "44_signature_portal_-_information_email_about_deleted_expired_workflows", SignaturePortal),
    SIGNATURE_PORTAL_INFORMATION_MAIL_FOR_DELETED_INACTIVE_WORKFLOWS_PORTFOLIOS(45, "45_signature_portal_-_information_email_about_deleted_inactive_workflows", SignaturePortal),
    SIGNATURE_PORTAL_INFORMATION_MAIL_FOR_DELETED_ARCHIVED_WORKFLOWS_PORTFOLIOS(46, "46_signature_portal_-_information_email_about_deleted_archived_workflows", SignaturePortal),

    SIGNATURE_PORTAL_WARNING_SECSIGNER_CERTIFICATE_EXPIRATION(47, "47_signature_portal_-_warning_secsigner_certificate_expiration", SignaturePortal),
    SIGNATURE_PORTAL_WARNING_REMOTE_SIGNATURE_ACCOUNT_IDENTIFICATION_EXPIRATION(48, "48_signature_portal_-_warning_remote_signature_account_identification_expiration", SignaturePortal),
    CERT_EXPIRATION_REMINDER(49, "49_softkey_will_expire", SecSignID),
    TIMESTAMP_QUOTA_EXPIRATION_REMINDER(50, "50_timestamp_quota_will_expire", SecSignID),
    SIGNATURE_PORTAL_INVALIDATED_WORKLFOW_INFORM_SIGNER(51, "51_signature_portal_-_workflow_invalidated", SignaturePortal),
    SIGNATURE_PORTAL_INVALIDATED_WORKLFOW_INFORM_WORKFLOW_STARTER(52, "52_signature_portal_-_workflow_invalidated_for_workflow", SignaturePortal),
    SIGNATURE_PORTAL_INVALIDATED_WORKLFOW_INFORM_WORKFLOW_EXTERNAL(53, "53_signature_portal_-_workflow_invalidated_for_external_signer", SignaturePortal),
    REQUESTED_CERTIFICATE_ISSUED(54, "54_requested_certificate_issued", SecSignID),
    SMARTCARD_RENEWAL_INVITATION(55, "55_smartcard_renewal_invitation", SecSignID),
    /**
     * The five-argument form sets smsEnabled to true and pushEnabled to false. insertMissingTypes
     * copies the SMS flag into the stored row.
     */
    GENERAL_CONFIRMATION_WITH_SMS_OTP(56, "56_general_confirmtion_with_sms_otp", SecSignID, true, false),
    NEW_TELEPHONE_NUMBER_CONFIRMATION_WITH_SMS_OTP(57, "57_new_telephone_number_confirmation_with_sms_otp", SecSignID, true, false),
    RESTORATION_CODE_BY_SMS(58, "58_restoration_code_by_sms", SecSignID, true, false),
    CHANGED_MOBILE_PHONE_NUMBER_NOTICE(59, "59_changed_mobile_phone_number", SecSignID),
    LOGIN_PERMISSION_MUST_BE_CHECKED(60, "60_login_permissions_verification", SecSignID),
    INVITATION_TO_SIGNATURE_CONTINGENT(61, "61_signature_contingent_invitation", SecSignID),
    SIGNATURE_PORTAL_INFORMATION_MAIL_FOR_DELETION_OF_PORTFOLIOS(62, "62_signature_portal_-_information_email_about_workflow_deletion", SignaturePortal),
    MISSING_FIXED_SIGNATURE_IMAGES_IN_USER_PROFILE(63, "63_missing_fixed_signature_image_in_user_profile", SignaturePortal),
    SIGNATURE_PORTAL_INFORMATION_MAIL_FOR_CREATED_WORKFLOWS_WAITING_TO_BE_STARTED(64, "64_signature_portal_-_information_email_about_workflow_created_waiting_to_be_started", SignaturePortal),
    CERTIFICATE_SIGNING_REQUEST(65, "65_certificate_signing_request", SecSignID),
    SOFTKEY_DOWNLOAD_LINK(66, "66_softkey_download_link", SecSignID),
    REQUESTED_CERTIFICATE_REJECTED(67, "67_requested_certificate_rejected", SecSignID),
    GENERAL_CONFIRMATION_WITH_MAIL_OTP(68, "68_general_confirmation_with_mail_otp", SecSignID),
    SIGNATURE_PORTAL_INFORMATION_MAIL_REFUSED_PORTFOLIO(69, "69_signature_portal_-_information_mail_refused_portfolio", SignaturePortal),
    SIGNATURE_PORTAL_INFORMATION_MAIL_EID_NAMES_DONT_MATCH(70, "70_signature_portal_-_information_mail_eid_names_dont_match", SignaturePortal),

    /**
     * Push-only kinds with smsEnabled false and pushEnabled true. They sit in the SignaturePortal
     * group, so they depend on the portal licence.
     */
    SIGNATURE_PORTAL_PUSH_APPROVAL_TITLE(71, "71_push_approval_title", SignaturePortal, false, true),
    SIGNATURE_PORTAL_PUSH_APPROVAL_DESCRIPTION(72, "72_push_approval_description", SignaturePortal, false, true),

    NOTIFICATION_REMINDER_MAIL_DESCRIPTION(73, "73_notification_reminder", SignaturePortal),

    APP_RESTORATION_LINK(74, "74_2fa_activation_link", SecSignID),
    SEND_PORTFOLIO(75, "75_signature_portal_-_send_portfolio", SignaturePortal),
    SIGNATURE_PORTAL_WARNING_WORKFLOW_EXPIRATION(76, "76_signature_portal_-_warning_workflow_expiration", SignaturePortal),
    SIGNATURE_PORTAL_WARNING_WORKFLOW_EXPIRATION_SIGNER(77, "77_signature_portal_-_warning_workflow_expiration_signer", SignaturePortal),

    SIGNATURE_PORTAL_EXPIRED_WORKFLOW_INFORM_PARTICIPANT(78, "78_signature_portal_-_expired_workflow_inform_participant", SignaturePortal),
    USER_CONTINGENT_DEMO_EXPIRES_SOON(79, "79_user_contingent_demo_expires_soon", SecSignID),
    /**
     * The semicolon ends the constant list; the fields and the byId map follow.
     */
    USER_CONTINGENT_DEMO_EXPIRED(80, "80_user_contingent_demo_expired", SecSignID);

    private final int id;
    private final @NotNull String resourceName;
    private final @NotNull MailGroupTypeKind group;
    private final boolean smsEnabled;
    private final boolean pushEnabled;
    /**
     * A static field of an enum is initialised only after all constants are built, so values() is
     * complete here. For the same reason, the constructors must not read byId.
     */
    private static final Map<Integer,EMailPatternKind> byId = EnumMapUtils.indexBy(values(), EMailPatternKind::getId);

    /**
     * Defaults both delivery flags to false. Most constants use this form.
     */
    EMailPatternKind(final int id, final @NotNull String resourceName, final @NotNull MailGroupTypeKind group) {
        this(id, resourceName, group, false, false);
    }

    EMailPatternKind(final int id, final @NotNull String resourceName, final @NotNull MailGroupTypeKind group, final boolean smsEnabled, final boolean pushEnabled) {
        this.id = id;
        // A null here would throw during enum class initialisation, and that would make the whole
        // enum unusable.
        this.resourceName = Objects.requireNonNull(resourceName, "Cannot create email pattern type. The resource name is null.");
        this.group = Objects.requireNonNull(group, "Cannot create email pattern type. The email group type name is null.");
        this.smsEnabled = smsEnabled;
        this.pushEnabled = pushEnabled;
    }

    @Override
    public @NotNull Integer getId() {
        return id;
    }

    /**
     * Looks the id up in byId instead of scanning values(). Passing -1 returns
     * UNKNOWN_EMAIL_PATTERN_TYPE_ID, because that constant is indexed like the others.
     */
    public static EMailPatternKind fromId(final Integer id) {
        return byId.get(id);
    }

    /**
     * Matches on the group's code, not on the group constant. UNKNOWN_EMAIL_PATTERN_TYPE_ID is in
     * byId with group SecSignID, so it appears in the list for the SecSignID code too. The result
     * is a new list built on each call.
     */
    public static List<EMailPatternKind> listByGroupId(final int groupId) {
        return byId.values().stream()
                .filter(kind -> kind.getGroup().getCode() == groupId)
                .collect(Collectors.toList());
    }

    public @NotNull String getResourceName() {
        return resourceName;
    }

    /**
     * An identity comparison is enough here because enum constants are singletons.
     */
    public boolean isSignaturePortal() {
        return this.group == SignaturePortal;
    }

    /**
     * The stored SMS flag. Only ids 56, 57 and 58 set it to true.
     */
    public boolean isSmsEnabled() {return this.smsEnabled;}

    /**
     * Only ids 71 and 72 set this flag to true.
     */
    public boolean isPushEnabled() {
        return pushEnabled;
    }

    /**
     * Never null, because the constructor rejects a null group.
     */
    public @NotNull MailGroupTypeKind getGroup() {
        return this.group;
    }

    // Signature portal mails need the portal module; all other mails need any of the other modules.
    public boolean isAvailable() {
        // Signature portal kinds depend on a single licence feature. Every other kind needs at
        // least one of five other features.
        if (isSignaturePortal()) {
            // The licence is read from RequestContext.getCurrent() on every call, so there must be
            // a current request context and the result is not cached.
            return RequestContext.getCurrent().getLicence().hasSecsignidSignaturePortal();
        } else {
            // The context is fetched once and reused for the five checks that follow.
            final RequestContext requestContext = RequestContext.getCurrent();
            // The checks are joined with ||, so the first true feature ends the evaluation. For
            // example, a licence that has only the timestamp server makes every SecSignID kind
            // available except the unknown placeholder, which overrides this method.
            return requestContext.getLicence().hasMobileAuthentication() || requestContext.getLicence().hasSoftkey()
                    || requestContext.getLicence().hasSignAtRemoteTrustcenter() || requestContext.getLicence().hasTimestampServer() || requestContext.getLicence().hasGenerateCertificates();
        }
    }
}
