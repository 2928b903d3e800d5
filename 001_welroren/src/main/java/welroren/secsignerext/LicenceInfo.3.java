package welroren.secsignerext;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Holds the data of the loaded licence ticket and checks which licence
 * options, data processes and CA ids it allows.
 */
public final class LicenceInfo
{
	/**
	 * Shared by all instances and keyed by the exact data process name. A name without an entry
	 * makes isDataProcessAllowed return false.
	 */
	private static final HashMap<String, DataProcessLicence> DATA_PROCESS_LICENCES = new HashMap<String, DataProcessLicence>();

	private String customer;
	private long eidLimit;
	private Date validFrom;
	/**
	 * When null, isDataProcessAllowed applies no expiry check.
	 */
	private Date expiryDate;
	/**
	 * Cut-off time in isSignatureAccepted: older signatures may be accepted on wider terms than
	 * newer ones.
	 */
	private Date issuedAt;
	private long maxUserIds;
	private long maxExternalUsers;
	private long maxOrganisations;
	private long archiveLimit;
	private long graceMillis;
	private long batchSize;
	private long maxLocalSignaturesPerYear;
	private long failureCount;
	private long maxLocalAndRemoteSignaturesPerYear;
	private long maxSimpleSignaturesPerYear;
	private long endMillis;
	private long maxRemoteIdentificationsPerYear;
	private long intervalMillis;
	private long maxQualifiedSealIdSignaturesPerYear;
	private long maxQualifiedSignaturesPerYear;
	private long maxQualifiedSealSignaturesPerYear;
	private long maxSimpleRemoteSignaturesPerYear;
	private long durationMillis;
	private long maxQualifiedRemoteSignaturesPerYear;
	private long maxQualifiedRemoteSealSignaturesPerYear;
	private long mailSignLimit;
	private long maxEmailVerificationsPerYear;
	private long attemptCount;
	private long maxSecSignIdLoginsPerYear;
	private long maxPasswordLoginsPerYear;
	private long maxFidoLoginsPerYear;
	private long maxTotpLoginsPerYear;
	private long maxMailOtpLoginsPerYear;
	private long maxSmsPerYear;
	private byte[] versionHash;
	private String licenceHolder;
	/**
	 * While this is null, isSerialInRange accepts only its fixed ids. Once it is set,
	 * lastCustomerCaId gives the upper bound of the range.
	 */
	private Integer firstCustomerCaId;
	private Integer lastCustomerCaId;

	//---------------------------------------------------------------------------
	
	/**
	 * Returns the product (customer) name stored in the licence.
	 *
	 * @return name or <code>null</code>
	 */
	public String getProductName()
	{
		return customer;
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_ARCHIVE Archive licence option} is set.
	 * 
	 * @return <code>true</code> if the archive licence is available, else <code>false</code>
	 */
	public boolean hasArchiveLicence()
	{
		// The option state is read from LicenceFeature and not from a field of this object, so
		// every instance gives the same answer. The same holds for all has methods below.
		return LicenceFeature.LICENCE_ARCHIVE.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SIGN_AT_REMOTE_SECPKI signature at remote SecPKI option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasSignAtRemoteSecpki()
	{
		return LicenceFeature.LICENCE_SIGN_AT_REMOTE_SECPKI.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SIGN_AT_REMOTE_TRUSTCENTER signature at remote trust centre option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasSignAtRemoteTrustcenter()
	{
		return LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_USE_CERTIFICATE_SERVICE_MGR use Certificate Service Manager option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasCertificateServiceMgr()
	{
		return LicenceFeature.LICENCE_USE_CERTIFICATE_SERVICE_MGR.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_VERIFY_TIFF verify TIFF option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasVerifyTiff()
	{
		return LicenceFeature.LICENCE_VERIFY_TIFF.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_MAIL_OTP mail OTP option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasMailOtp()
	{
		return LicenceFeature.LICENCE_MAIL_OTP.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SMS_OTP SMS OTP option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasSmsOtp()
	{
		return LicenceFeature.LICENCE_SMS_OTP.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_TOTP TOTP option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasTotp()
	{
		return LicenceFeature.LICENCE_TOTP.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_FIDO FIDO option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasFido()
	{
		return LicenceFeature.LICENCE_FIDO.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_PLUGIN_REGISTRATION plugin registration option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasPluginRegistration()
	{
		return LicenceFeature.LICENCE_PLUGIN_REGISTRATION.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_ATLASSIAN Atlassian option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasAtlassian()
	{
		return LicenceFeature.LICENCE_ATLASSIAN.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SHIBBOLETH Shibboleth option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasShibboleth()
	{
		return LicenceFeature.LICENCE_SHIBBOLETH.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_NEXTCLOUD Nextcloud option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasNextcloud()
	{
		return LicenceFeature.LICENCE_NEXTCLOUD.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_TYPO3 TYPO3 option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasTypo3()
	{
		return LicenceFeature.LICENCE_TYPO3.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_ADFS ADFS option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasAdfs()
	{
		return LicenceFeature.LICENCE_ADFS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_WEBFORM_DESIGNER Web form designer option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasWebformDesigner()
	{
		return LicenceFeature.LICENCE_WEBFORM_DESIGNER.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_KEYCLOAK Keycloak option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasKeycloak()
	{
		return LicenceFeature.LICENCE_KEYCLOAK.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_CUSTOM_ADDONS Custom addons option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasCustomAddons()
	{
		return LicenceFeature.LICENCE_CUSTOM_ADDONS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SECSIGNID_INSTALLER_CONNECTION_TEST_PINGBACK installer connection test ping-back option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasSecsignidInstallerConnectionTestPingback()
	{
		return LicenceFeature.LICENCE_SECSIGNID_INSTALLER_CONNECTION_TEST_PINGBACK.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_MAIL_SIGN mail signature option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasMailSign()
	{
		return LicenceFeature.LICENCE_MAIL_SIGN.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_MAIL_VERIFY mail verification option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasMailVerify()
	{
		return LicenceFeature.LICENCE_MAIL_VERIFY.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_AUTHENTICATION authentication option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasAuthentication()
	{
		return LicenceFeature.LICENCE_AUTHENTICATION.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_ADMIN_MOBILE_AUTHENTICATION mobile authentication for administrators option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasAdminMobileAuthentication()
	{
		return LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_GENERATE_CERTIFICATES certificate generation option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasGenerateCertificates()
	{
		return LicenceFeature.LICENCE_GENERATE_CERTIFICATES.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_MANAGE_SMARTCARDS manage smart cards option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasManageSmartcards()
	{
		return LicenceFeature.LICENCE_MANAGE_SMARTCARDS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_WORKFLOW_MAIL_INBOX workflow mail inbox option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasWorkflowMailInbox()
	{
		return LicenceFeature.LICENCE_WORKFLOW_MAIL_INBOX.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_TIMESTAMP_SERVER timestamp server option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasTimestampServer()
	{
		return LicenceFeature.LICENCE_TIMESTAMP_SERVER.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_ARCHISAFE_INTERFACE archisafe interface option} is set.
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasArchisafeInterface()
	{
		return LicenceFeature.LICENCE_ARCHISAFE_INTERFACE.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_WORKFLOW workflow option} is set.
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasWorkflow()
	{
		return LicenceFeature.LICENCE_WORKFLOW.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_MOBILE_AUTHENTICATION mobile authentication option} is set.
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasMobileAuthentication()
	{
		return LicenceFeature.LICENCE_MOBILE_AUTHENTICATION.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_PROVIDE_IDP_OIDC provide identity providing server API via OAuth option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasProvideIdpOidc()
	{
		return LicenceFeature.LICENCE_PROVIDE_IDP_OIDC.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_MOBILE_AUTHENTICATION_WITH_EXT_OAUTH_SERVER mobile authentication with external oauth server option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasMobileAuthenticationWithExtOauthServer()
	{
		return LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_EXT_OAUTH_SERVER.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_MOBILE_AUTHENTICATION_WITH_EXT_LDAP_SERVER mobile authentication with external ldap server option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasMobileAuthenticationWithExtLdapServer()
	{
		return LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_EXT_LDAP_SERVER.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_PROVIDE_IDP_SAML provide identity providing server API option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasProvideIdpSaml()
	{
		return LicenceFeature.LICENCE_PROVIDE_IDP_SAML.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS mobile authentication with multiple organisations option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasMobileAuthenticationWithMultipleOrgs()
	{
		return LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_PUBLIC_SIGNATURE_VERIFICATION_PAGE public signature verification page option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasPublicSignatureVerificationPage()
	{
		return LicenceFeature.LICENCE_PUBLIC_SIGNATURE_VERIFICATION_PAGE.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SECSIGNID_SERVER_LTA_ACCESS SecSignID server LTA access option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasSecsignidServerLtaAccess()
	{
		return LicenceFeature.LICENCE_SECSIGNID_SERVER_LTA_ACCESS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SECSIGNID_SIGNATURE_PORTAL SecSignID signature portal option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasSecsignidSignaturePortal()
	{
		return LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SECSIGNID_SIGNATURE_PORTAL_SECSIGNER SecSignID signature portal option with secsigner} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasSecsignidSignaturePortalSecsigner()
	{
		return LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_SECSIGNER.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_PORTAL_ARCHIVE_SHARE share option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasPortalArchiveShare()
	{
		return LicenceFeature.LICENCE_PORTAL_ARCHIVE_SHARE.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_CERT_OCSP_REGISTRY certificate and OCSP registry option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasCertOcspRegistry()
	{
		return LicenceFeature.LICENCE_CERT_OCSP_REGISTRY.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_DISABLE_EVIDENCE_PRESERVATION disable evidence preservation option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasDisableEvidencePreservation()
	{
		return LicenceFeature.LICENCE_DISABLE_EVIDENCE_PRESERVATION.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_USE_IDP_OIDC use identity providing server option} for OAuth is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasUseIdpOidc()
	{
		return LicenceFeature.LICENCE_USE_IDP_OIDC.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_USE_IDP_SAML use identity providing server option} for SAML is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasUseIdpSaml()
	{
		return LicenceFeature.LICENCE_USE_IDP_SAML.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_PROVIDE_ACME provide ACME server option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasProvideAcme()
	{
		return LicenceFeature.LICENCE_PROVIDE_ACME.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_FORM_EDITOR form editor option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasFormEditor()
	{
		return LicenceFeature.LICENCE_FORM_EDITOR.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_FORM_EDITOR form editor option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasFormEditorOption()
	{
		return LicenceFeature.LICENCE_FORM_EDITOR.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE SecSignID signature portal option with archive} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasSecsignidSignaturePortalArchive()
	{
		return LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_UPLOAD_DOCUMENTS upload documents option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasUploadDocuments()
	{
		return LicenceFeature.LICENCE_UPLOAD_DOCUMENTS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_CHECK_DOCUMENTS check documents option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasCheckDocuments()
	{
		return LicenceFeature.LICENCE_CHECK_DOCUMENTS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_CONVERT_DOCUMENTS convert documents option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasConvertDocuments()
	{
		return LicenceFeature.LICENCE_CONVERT_DOCUMENTS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_AUTOSIGPOS auto signature position option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasAutosigpos()
	{
		return LicenceFeature.LICENCE_AUTOSIGPOS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_BULK_SIGNATURE bulk signature option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasBulkSignature()
	{
		return LicenceFeature.LICENCE_BULK_SIGNATURE.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_AI_SERVER AI server option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasAiServer()
	{
		return LicenceFeature.LICENCE_AI_SERVER.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SIG_POS_NAVIGATOR signature position navigator option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasSigPosNavigator()
	{
		return LicenceFeature.LICENCE_SIG_POS_NAVIGATOR.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_QR_CODE_SIGNATURE QR code signature option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasQrCodeSignature()
	{
		return LicenceFeature.LICENCE_QR_CODE_SIGNATURE.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_USER_CONTINGENTS user contingents option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasUserContingents()
	{
		return LicenceFeature.LICENCE_USER_CONTINGENTS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_EID EID option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasEid()
	{
		return LicenceFeature.LICENCE_EID.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_PAYMENT payment option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasPayment()
	{
		return LicenceFeature.LICENCE_PAYMENT.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_PAYMENT_USERCONTINGENTS payment option with user contingents} is set.
	 *
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasPaymentUsercontingents()
	{
		return LicenceFeature.LICENCE_PAYMENT_USERCONTINGENTS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_PAYMENT_INVOICE payment option with invoices} is set.
	 *
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasPaymentInvoice()
	{
		return LicenceFeature.LICENCE_PAYMENT_INVOICE.isLicensed();
	}

	/**
	 * Returns the start date of this licence.
	 *
	 * @return date or <code>null</code>
	 */
	public Date getValidFrom()
	{
		return validFrom;
	}

	/**
	 * Returns midnight of January 1st of the current year.
	 *
	 * @return start of the current year
	 */
	public static Date getStartOfYear()
	{
		// The calendar uses the default time zone of the JVM, so the result is local midnight.
		// Milliseconds are cleared as well, so no leftover fraction remains in comparisons.
		// Example: any call during a year returns January 1st of that year at 00:00:00.000 local
		// time.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(new Date());
		cal.set(GregorianCalendar.MONTH, GregorianCalendar.JANUARY);
		cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
		cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
		cal.set(GregorianCalendar.MINUTE, 0);
		cal.set(GregorianCalendar.SECOND, 0);
		cal.set(GregorianCalendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Returns the expiry date of this licence.
	 *
	 * @return date or <code>null</code>
	 */
	public Date getExpiryDate()
	{
		return expiryDate;
	}

	/**
	 * Returns the stored user id limit.
	 *
	 * @return value
	 */
	public long getDocumentLimit()
	{
		return maxUserIds;
	}

	/**
	 * Returns the stored external user limit.
	 *
	 * @return value
	 */
	public long getStampLimit()
	{
		return maxExternalUsers;
	}

	/**
	 * Returns the stored organisation limit.
	 *
	 * @return value
	 */
	public long getContingentLimit()
	{
		return maxOrganisations;
	}

	/**
	 * Returns the archive limit, or -1 if the
	 * {@link LicenceFeature#LICENCE_ARCHIVE Archive} option is not set.
	 *
	 * @return value or -1
	 */
	public long getArchiveLimit()
	{
		// -1 marks the option as not licensed; otherwise the stored value is returned unchanged.
		// The other limit getters below follow the same rule.
		return LicenceFeature.LICENCE_ARCHIVE.isLicensed() ? archiveLimit : -1;
	}

	/**
	 * Returns the verification limit, or -1 if none of the verify, scanning
	 * and workflow options is set.
	 *
	 * @return value or -1
	 */
	public long getVerifyLimit()
	{
		// Any one of the three options is enough. getVerifyTotalLimit uses the same rule.
		return (LicenceFeature.LICENCE_VERIFY.isLicensed()
				|| LicenceFeature.LICENCE_SCANNING.isLicensed()
				|| LicenceFeature.LICENCE_WORKFLOW.isLicensed())
				? graceMillis : -1;
	}

	/**
	 * Returns the total verification limit, or -1 if none of the verify,
	 * scanning and workflow options is set.
	 *
	 * @return value or -1
	 */
	public long getVerifyTotalLimit()
	{
		return (LicenceFeature.LICENCE_VERIFY.isLicensed()
				|| LicenceFeature.LICENCE_SCANNING.isLicensed()
				|| LicenceFeature.LICENCE_WORKFLOW.isLicensed())
				? batchSize : -1;
	}

	/**
	 * Returns the simple signature limit, or -1 if the sign option is not set.
	 *
	 * @return value or -1
	 */
	public long getSignDocumentLimit()
	{
		return LicenceFeature.LICENCE_SIGN.isLicensed()
				? maxSimpleSignaturesPerYear
				: -1;
	}

	/**
	 * Returns the local signature limit, or -1 if the sign option is not set.
	 *
	 * @return value or -1
	 */
	public long getSignPageLimit()
	{
		return LicenceFeature.LICENCE_SIGN.isLicensed()
				? maxLocalSignaturesPerYear : -1;
	}

	/**
	 * Returns the signature count limit, or -1 if the sign option is not set.
	 *
	 * @return value or -1
	 */
	public long getSignCountLimit()
	{
		return LicenceFeature.LICENCE_SIGN.isLicensed()
				? endMillis : -1;
	}

	/**
	 * Returns the remote identification limit, or -1 if the remote trust
	 * centre option is not set.
	 *
	 * @return value or -1
	 */
	public long getRemoteSignLimit()
	{
		return LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed()
				? maxRemoteIdentificationsPerYear : -1;
	}

	/**
	 * Returns the signature batch limit, or -1 if the sign option is not set.
	 *
	 * @return value or -1
	 */
	public long getSignBatchLimit()
	{
		return LicenceFeature.LICENCE_SIGN.isLicensed()
				? intervalMillis : -1;
	}

	/**
	 * Returns the qualified seal id signature limit, or -1 if the sign
	 * option is not set.
	 *
	 * @return value or -1
	 */
	public long getSignTimeLimit()
	{
		return LicenceFeature.LICENCE_SIGN.isLicensed()
				? maxQualifiedSealIdSignaturesPerYear : -1;
	}

	/**
	 * Returns the qualified signature limit, or -1 if the sign option is not set.
	 *
	 * @return value or -1
	 */
	public long getSignSizeLimit()
	{
		return LicenceFeature.LICENCE_SIGN.isLicensed()
				? maxQualifiedSignaturesPerYear : -1;
	}

	/**
	 * Returns the qualified seal signature limit, or -1 if the sign option
	 * is not set.
	 *
	 * @return value or -1
	 */
	public long getSignFileLimit()
	{
		return LicenceFeature.LICENCE_SIGN.isLicensed()
				? maxQualifiedSealSignaturesPerYear : -1;
	}

	/**
	 * Returns a remote signature limit, or -1 if the remote trust centre
	 * option is not set.
	 *
	 * @return value or -1
	 */
	public long getRemoteSignLimitSecpki()
	{
		return LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed()
				? failureCount : -1;
	}

	/**
	 * Returns the simple remote signature limit, or -1 if the remote trust
	 * centre option is not set.
	 *
	 * @return number or -1
	 */
	public long getRemoteTrustcenterLimitX()
	{
		return LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed()
				? maxSimpleRemoteSignaturesPerYear : -1;
	}

	/**
	 * Returns a remote trust centre limit, or -1 if the remote trust centre
	 * option is not set.
	 *
	 * @return value or -1
	 */
	public long getRemoteTrustcenterLimitY()
	{
		return LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed()
				? durationMillis : -1;
	}

	/**
	 * Returns the qualified remote signature limit, or -1 if the remote trust
	 * centre option is not set.
	 *
	 * @return value or -1
	 */
	public long getRemoteTrustcenterLimitZ()
	{
		return LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed()
				? maxQualifiedRemoteSignaturesPerYear : -1;
	}

	/**
	 * Returns the qualified remote seal signature limit, or -1 if the remote
	 * trust centre option is not set.
	 *
	 * @return value or -1
	 */
	public long getRemoteTrustcenterLimitAa()
	{
		return LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed()
				? maxQualifiedRemoteSealSignaturesPerYear : -1;
	}

	/**
	 * Returns the local and remote signature limit, or -1 if neither the sign
	 * nor the remote trust centre option is set.
	 *
	 * @return value or -1
	 */
	public long getSignWorkflowLimit()
	{
		// Either of the two signing options is enough.
		return (LicenceFeature.LICENCE_SIGN.isLicensed()
				|| LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed())
				? maxLocalAndRemoteSignaturesPerYear : -1;
	}

	/**
	 * Returns the e-mail signature limit, or -1 if the mail sign option is not set.
	 *
	 * @return value or -1
	 */
	public long getMailSignLimit()
	{
		return LicenceFeature.LICENCE_MAIL_SIGN.isLicensed()
				? mailSignLimit : -1;
	}

	/**
	 * Returns the e-mail verification limit, or -1 if the mail verify option
	 * is not set.
	 *
	 * @return value or -1
	 */
	public long getMailVerifyLimit()
	{
		return LicenceFeature.LICENCE_MAIL_VERIFY.isLicensed()
				? maxEmailVerificationsPerYear : -1;
	}

	/**
	 * Returns the authentication limit, or -1 if the authentication option
	 * is not set.
	 *
	 * @return value or -1
	 */
	public long getAuthenticationLimit()
	{
		return LicenceFeature.LICENCE_AUTHENTICATION.isLicensed()
				? attemptCount : -1;
	}

	/**
	 * Returns the SecSignID login limit, or -1 if the authentication option
	 * is not set.
	 *
	 * @return value or -1
	 */
	public long getAuthenticationLimitAlt()
	{
		return LicenceFeature.LICENCE_AUTHENTICATION.isLicensed()
				? maxSecSignIdLoginsPerYear : -1;
	}

	/**
	 * Returns the stored password login limit; it does not depend on any
	 * licence option.
	 *
	 * @return value
	 */
	public long getWorkflowLimit()
	{
		return maxPasswordLoginsPerYear;
	}

	/**
	 * Returns the maximum number of FIDO authentications for this licence,
	 * or -1 if FIDO has not been enabled by the ticket file.
	 *
	 * @return value or -1
	 */
	public long getFidoLimit()
	{
		return LicenceFeature.LICENCE_FIDO.isLicensed()
				? maxFidoLoginsPerYear : -1;
	}

	/**
	 * Returns the maximum number of TOTP authentications for this licence,
	 * or -1 if TOTP has not been enabled by the ticket file.
	 *
	 * @return value or -1
	 */
	public long getTotpLimit()
	{
		return LicenceFeature.LICENCE_TOTP.isLicensed()
				? maxTotpLoginsPerYear : -1;
	}

	/**
	 * Returns the maximum number of mail OTP authentications for this licence,
	 * or -1 if mail OTP has not been enabled by the ticket file.
	 *
	 * @return value or -1
	 */
	public long getMailOtpLimit()
	{
		return LicenceFeature.LICENCE_MAIL_OTP.isLicensed()
				? maxMailOtpLoginsPerYear : -1;
	}

	/**
	 * Returns the maximum number of SMS OTP authentications for this licence,
	 * or -1 if SMS OTP has not been enabled by the ticket file.
	 *
	 * @return value or -1
	 */
	public long getSmsOtpLimit()
	{
		return LicenceFeature.LICENCE_SMS_OTP.isLicensed()
				? maxSmsPerYear : -1;
	}

	/**
	 * Returns the maximum number of EIDs for this licence,
	 * or -1 if EID has not been enabled by the ticket file.
	 *
	 * @return value or -1
	 */
	public long getEidLimit()
	{
		return LicenceFeature.LICENCE_EID.isLicensed()
				? eidLimit : -1;
	}

	/**
	 * Returns the stored byte array.
	 *
	 * @return byte array or <code>null</code>
	 */
	public byte[] getCertificateData()
	{
		// The field itself is returned, so changes made by the caller to the array reach this
		// object.
		return versionHash;
	}


	/**
	 * Checks whether a signature created by the given product at the given
	 * time is covered by the licence.
	 *
	 * @param productName name of the signature creation product, may be <code>null</code>
	 * @param signingTime creation time of the signature, may be <code>null</code>
	 * @param isMail      whether the signature is an e-mail signature
	 *
	 * @return <code>true</code> if the product name of the signing component matches the product names the licence is valid for
	 */
	public boolean isSignatureAccepted(String productName, Date signingTime, boolean isMail)
	{
		// A null signingTime is printed as "null" in this message.
		Logger.debug("Checked " + (isMail ? "e-mail " : "") + "signature was created" + (null == productName ? "" : (" with '" + productName + "'")) + " on " + signingTime);

		// special case for missing product name
		if (null == productName)
		{
			// A signing time equal to issuedAt counts as not later and gets the wide set of
			// options below. A null signing time falls through to the stricter rule after this
			// block.
			if (signingTime != null && !signingTime.after(issuedAt))
			{
				// signature was created not later than the licence was issued
				return LicenceFeature.LICENCE_VERIFY.isLicensed()
						|| hasVerifyTiff()
						|| hasMailVerify()
						|| LicenceFeature.LICENCE_SCANNING.isLicensed()
						|| hasWorkflow()
						|| (hasArchiveLicence() && (LicenceFeature.LICENCE_SIGN.isLicensed() || hasMailSign()));
			}

			// signature creation date missing or newer than the licence
			return isMail ? hasMailVerify() : (LicenceFeature.LICENCE_VERIFY.isLicensed() || hasVerifyTiff());
		}

		// check product names one by one
		boolean result;
		// The null check above has to stay in front of this switch, because switching on a null
		// String throws NullPointerException. Product names are matched exactly and
		// case-sensitively.
		switch (productName)
		{
			case "SecPKI API":
			case "SecPKI file":
				// Because the conditional operator binds more loosely than ||, the
				// archive-and-sign alternative belongs only to the non-mail branch. An e-mail
				// signature needs the mail verify option. Any other signature needs the verify
				// option, or the archive option together with the sign option.
				result = isMail ? hasMailVerify() : LicenceFeature.LICENCE_VERIFY.isLicensed()
						|| (hasArchiveLicence() && LicenceFeature.LICENCE_SIGN.isLicensed());
				break;

			case "SecPKI email":
				// Same grouping as above: the archive-and-mail-sign alternative applies only when
				// isMail is false.
				result = isMail ? hasMailVerify() : LicenceFeature.LICENCE_VERIFY.isLicensed()
						|| (hasArchiveLicence() && hasMailSign());
				break;

			case "SecSignerServer API":
			case "SecSignerServer":
				result = isMail ? hasMailVerify() : LicenceFeature.LICENCE_VERIFY.isLicensed();
				break;

			// This product ignores isMail and depends on the scanning option alone.
			case "SecArchiveClient":
				result = LicenceFeature.LICENCE_SCANNING.isLicensed();
				break;

			case "SecSigner":
				// For a non-mail signature this product needs the workflow option rather than
				// verify.
				result = isMail ? hasMailVerify() : hasWorkflow();
				break;

			default:
				Logger.warn("Unknown signature creation product name \""
						+ productName + "\"found in signature.");
				// An unknown product name is only logged and is then judged like the server
				// products, by mail verify or verify.
				result = isMail ? hasMailVerify() : LicenceFeature.LICENCE_VERIFY.isLicensed();
				break;
		}

		// accept the signature anyway if it was created before the licence was issued
		if (!result && LicenceFeature.LICENCE_ACCEPT_SIGS_WITH_WRONG_SIG_PROD_NAME_IF_OLD.isLicensed()
				&& signingTime != null && issuedAt != null
				&& signingTime.before(issuedAt))
		{
			// Reached only when the product check failed, the option is set and both dates are
			// known. The comparison is strict, so a signature made exactly at issuedAt is not
			// accepted by this rule, unlike the inclusive test used for a missing product name.
			Logger.debug("Signature of product \"" + productName
					+ "\" accepted without the required licence option because it has"
					+ " been created before " + issuedAt + ".");
			return true;
		}

		// default treatment
		return result;
	}

	/**
	 * Checks if the data process is included in the licence.
	 *
	 * @param dataProcessname name of the data process
	 * @param viaSoap         indicator if the call comes from SOAP
	 * @param criticalFlag    indicator if errors are printed critical
	 *
	 * @return true if the data process is allowed
	 */
	public boolean isDataProcessAllowed(String dataProcessname, boolean viaSoap, boolean criticalFlag)
	{
		// The lookup uses the exact name. An unknown name is refused before the expiry and SOAP
		// checks run, so only this one error is logged for it.
		DataProcessLicence licence = DATA_PROCESS_LICENCES.get(dataProcessname);

		// ensure the data process name exists
		if (null == licence)
		{
			Logger.error("Data process name '" + dataProcessname + "' not found in licence map. Please call Examplesoft.");
			return false;
		}

		// start scanning the licence options
		boolean result = false;
		// With requiresAll the loop stops at the first missing feature, otherwise at the first
		// licensed one, and result then holds the answer for the whole list. Example: for the
		// features SIGN and VERIFY with only VERIFY licensed, any-of mode gives true and all-of
		// mode gives false.
		boolean inverted = licence.requiresAll();
		LicenceFeature[] licences = licence.getLicenceFeatures();

		// A null or empty feature list leaves result false in both modes. Such a data process is
		// refused, even when all features are required.
		if (licences != null)
		{
			for (LicenceFeature feature : licences)
			{
				// A feature counts only if it has its own term in this chain. A feature without
				// one, such as TOTP or Keycloak, always evaluates to false here, so a data process
				// can depend on a new feature only after a term for it is added. CARD_READER and
				// SOFTKEY are not checked themselves: either is satisfied by the sign or the mail
				// sign option.
				result = ((feature == LicenceFeature.LICENCE_ARCHIVE) && hasArchiveLicence())
						|| ((feature == LicenceFeature.LICENCE_SIGN) && LicenceFeature.LICENCE_SIGN.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_CARD_READER)
								&& (hasMailSign() || LicenceFeature.LICENCE_SIGN.isLicensed()))
						|| ((feature == LicenceFeature.LICENCE_SOFTKEY)
								&& (hasMailSign() || LicenceFeature.LICENCE_SIGN.isLicensed()))
						|| ((feature == LicenceFeature.LICENCE_DECRYPT) && LicenceFeature.LICENCE_DECRYPT.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_VERIFY) && LicenceFeature.LICENCE_VERIFY.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_VERIFY_TIFF) && hasVerifyTiff())
						|| ((feature == LicenceFeature.LICENCE_VERIFY_CERTIFICATE) && LicenceFeature.LICENCE_VERIFY_CERTIFICATE.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_SCANNING) && LicenceFeature.LICENCE_SCANNING.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_MAIL_SIGN) && hasMailSign())
						|| ((feature == LicenceFeature.LICENCE_MAIL_VERIFY) && hasMailVerify())
						|| ((feature == LicenceFeature.LICENCE_AUTHENTICATION) && hasAuthentication())
						|| ((feature == LicenceFeature.LICENCE_ADMIN) && LicenceFeature.LICENCE_ADMIN.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION) && hasAdminMobileAuthentication())
						|| ((feature == LicenceFeature.LICENCE_TIMESTAMP_SERVER) && hasTimestampServer())
						|| ((feature == LicenceFeature.LICENCE_ARCHISAFE_INTERFACE) && hasArchisafeInterface())
						|| ((feature == LicenceFeature.LICENCE_WORKFLOW) && hasWorkflow())
						|| ((feature == LicenceFeature.LICENCE_DRV_DB_SCANNING) && LicenceFeature.LICENCE_DRV_DB_SCANNING.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_MOBILE_AUTHENTICATION) && hasMobileAuthentication())
						|| ((feature == LicenceFeature.LICENCE_PROVIDE_IDP_OIDC) && hasProvideIdpOidc())
						|| ((feature == LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_EXT_OAUTH_SERVER) && hasMobileAuthenticationWithExtOauthServer())
						|| ((feature == LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_EXT_LDAP_SERVER) && hasMobileAuthenticationWithExtLdapServer())
						|| ((feature == LicenceFeature.LICENCE_PROVIDE_IDP_SAML) && hasProvideIdpSaml())
						|| ((feature == LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS) && hasMobileAuthenticationWithMultipleOrgs())
						|| ((feature == LicenceFeature.LICENCE_PUBLIC_SIGNATURE_VERIFICATION_PAGE) && hasPublicSignatureVerificationPage())
						|| ((feature == LicenceFeature.LICENCE_SECSIGNID_SERVER_LTA_ACCESS) && hasSecsignidServerLtaAccess())
						|| ((feature == LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL) && hasSecsignidSignaturePortal())
						|| ((feature == LicenceFeature.LICENCE_PORTAL_ARCHIVE_SHARE) && hasPortalArchiveShare())
						|| ((feature == LicenceFeature.LICENCE_SIGN_AT_REMOTE_SECPKI) && hasSignAtRemoteSecpki())
						|| ((feature == LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER) && hasSignAtRemoteTrustcenter())
						|| ((feature == LicenceFeature.LICENCE_USE_CERTIFICATE_SERVICE_MGR) && hasCertificateServiceMgr())
						|| ((feature == LicenceFeature.LICENCE_CERT_OCSP_REGISTRY) && hasCertOcspRegistry())
						|| ((feature == LicenceFeature.LICENCE_DISABLE_EVIDENCE_PRESERVATION) && hasDisableEvidencePreservation())
						|| ((feature == LicenceFeature.LICENCE_USE_IDP_OIDC) && hasUseIdpOidc())
						|| ((feature == LicenceFeature.LICENCE_USE_IDP_SAML) && hasUseIdpSaml())
						|| ((feature == LicenceFeature.LICENCE_GENERATE_CERTIFICATES) && hasGenerateCertificates())
						|| ((feature == LicenceFeature.LICENCE_MAILBOX) && LicenceFeature.LICENCE_MAILBOX.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_WORKFLOW_MAIL_INBOX) && hasWorkflowMailInbox())
						|| ((feature == LicenceFeature.LICENCE_SECSIGNID_INSTALLER_CONNECTION_TEST_PINGBACK) && hasSecsignidInstallerConnectionTestPingback())
						|| ((feature == LicenceFeature.LICENCE_MAIL_OTP) && hasMailOtp())
						|| ((feature == LicenceFeature.LICENCE_SMS_OTP) && hasSmsOtp())
						|| ((feature == LicenceFeature.LICENCE_FIDO) && hasFido())
						|| ((feature == LicenceFeature.LICENCE_FORM_EDITOR) && hasFormEditor())
						|| ((feature == LicenceFeature.LICENCE_WEBFORM_DESIGNER) && hasWebformDesigner())
						|| ((feature == LicenceFeature.LICENCE_FORM_PLUS) && LicenceFeature.LICENCE_FORM_PLUS.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_UPLOAD_DOCUMENTS) && hasUploadDocuments())
						|| ((feature == LicenceFeature.LICENCE_CONVERT_DOCUMENTS) && hasConvertDocuments())
						|| ((feature == LicenceFeature.LICENCE_CHECK_DOCUMENTS) && hasCheckDocuments())
						|| ((feature == LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE) && hasSecsignidSignaturePortalArchive())
						|| ((feature == LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_SECSIGNER) && hasSecsignidSignaturePortalSecsigner())
						|| ((feature == LicenceFeature.LICENCE_SEAL_API) && LicenceFeature.LICENCE_SEAL_API.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_AUTOSIGPOS) && hasAutosigpos())
						|| ((feature == LicenceFeature.LICENCE_BULK_SIGNATURE) && hasBulkSignature())
						|| ((feature == LicenceFeature.LICENCE_AI_SERVER) && hasAiServer())
						|| ((feature == LicenceFeature.LICENCE_SIG_POS_NAVIGATOR) && hasSigPosNavigator())
						|| ((feature == LicenceFeature.LICENCE_QR_CODE_SIGNATURE) && hasQrCodeSignature())
						|| ((feature == LicenceFeature.LICENCE_USER_CONTINGENTS) && hasUserContingents())
						|| ((feature == LicenceFeature.LICENCE_EID) && hasEid())
						|| ((feature == LicenceFeature.LICENCE_MANAGE_SMARTCARDS) && hasManageSmartcards())
						|| ((feature == LicenceFeature.LICENCE_PAYMENT) && hasPayment())
						|| ((feature == LicenceFeature.LICENCE_PAYMENT_USERCONTINGENTS) && hasPaymentUsercontingents())
						|| ((feature == LicenceFeature.LICENCE_PAYMENT_INVOICE) && hasPaymentInvoice());

				// if all features are required stop at the first missing one, else at the first licensed one
				if (inverted ? !result : result)
				{
					break;
				}
			}
		}

		// report the missing licence options
		if (!result)
		{
			// This message is logged before the expiry and SOAP checks, so one refused call can
			// log up to three messages. criticalFlag only raises the level from info to warning.
			String message = "Data process " + dataProcessname + " requires the SecPKI option " + formatLicenceFeatures(licences);
			if (criticalFlag)
			{
				Logger.warn(message);
			}
			else
			{
				Logger.info(message);
			}
		}

		// refuse every data process once the licence has expired
		if (expiryDate != null)
		{
			Date now = new Date();

			// The test is strictly after, so a process is still allowed at the exact expiry
			// instant. Expiry overrides any licensed option, and the missing-option message above
			// has already been logged regardless.
			if (now.after(expiryDate))
			{
				Logger.error("Data process " + dataProcessname + " cannot be started, because the licence expired at " + expiryDate + ". Please call Examplesoft.");
				result = false;
			}
		}

		// disallow calling of certain data processes via SOAP
		if (viaSoap && !licence.isSoapAllowed())
		{
			// The SOAP restriction is checked last and refuses the call even when the options and
			// the expiry date would allow it.
			Logger.error("Data process " + dataProcessname + " may not be called via SOAP. Please call Examplesoft if you think this should be possible.");
			return false;
		}

		return result;
	}

	/**
	 * Checks whether the given CA id is allowed for this licence.
	 *
	 * @param caId id of the ca
	 *
	 * @return boolean value
	 */
	public boolean isSerialInRange(long caId)
	{
		// these CA ids are always allowed
		if (caId == 502L || caId == 503L || caId == 504L || caId == 600L)
		{
			// These four ids are accepted before any customer range is looked at, and also when no
			// range is set.
			return true;
		}

		// otherwise the CA id has to lie within the customer's range
		if (null != firstCustomerCaId)
		{
			// Both bounds are inclusive, and the int values widen to long for the comparison.
			// Example: a range of 700 to 709 accepts 700 and 709 and rejects 710. lastCustomerCaId
			// is read whenever firstCustomerCaId is set.
			return caId >= firstCustomerCaId.intValue() && caId <= lastCustomerCaId.intValue();
		}

		// by default no CA is allowed
		return false;
	}
}
