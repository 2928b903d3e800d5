package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secsignerext.LicenceInfo.LicenceFeature;

/**
 * The licence of the running server: the {@link LicenceInfo} read from the licence file, or none
 * when the file is missing or refused. Without a licence every licensed feature and data process
 * is refused.
 */
public final class LicenceContainer {

	@Nullable
	private final LicenceInfo licenceInfo;

	private LicenceContainer(@Nullable LicenceInfo licenceInfo) {
		this.licenceInfo = licenceInfo;
	}

	/**
	 * Reads the signed licence file; a missing or refused file leaves the server without licence.
	 */
	@NotNull
	public static LicenceContainer load(@Nullable String licenceFile) {
		if (licenceFile == null || !Files.isReadable(Path.of(licenceFile))) {
			Logger.error("No licence file " + (licenceFile == null ? "configured" : licenceFile + " found")
					+ ": every licensed feature is disabled.");
			return new LicenceContainer(null);
		}
		try (InputStream in = Files.newInputStream(Path.of(licenceFile))) {
			LicenceInfo info = new LicenceInfo(in);
			Logger.notice("Licence of " + info.getProductName() + " loaded from " + licenceFile);
			return new LicenceContainer(info);
		} catch (IOException | ParseException | RuntimeException e) {
			Logger.error("The licence file " + licenceFile + " is refused, every licensed feature is disabled: " + e.getMessage());
			return new LicenceContainer(null);
		}
	}

	/**
	 * @return the loaded licence, or null when the server runs without one
	 */
	@Nullable
	public LicenceInfo getLicenceInfo() {
		return licenceInfo;
	}

	/**
	 * @see LicenceInfo#isDataProcessAllowed(String, boolean, boolean)
	 */
	public boolean isDataProcessAllowed(@NotNull String dataProcessName, boolean viaSoap, boolean criticalFlag) {
		if (licenceInfo == null) {
			Logger.warn("Data process " + dataProcessName + " refused: no valid licence is loaded.");
			return false;
		}
		return licenceInfo.isDataProcessAllowed(dataProcessName, viaSoap, criticalFlag);
	}

	private boolean has(@NotNull LicenceFeature feature) {
		return licenceInfo != null && feature.isLicensed();
	}

	/**
	 * @return the number of organisations the licence permits, 0 for unlimited; without licence 1,
	 *         the organisation the server is set up with
	 */
	public long getMaxOrgCount() {
		return licenceInfo != null ? licenceInfo.getContingentLimit() : 1;
	}

	/** @return the limit of external users, 0 for unlimited or without licence */
	public long getMaxExternalUsers() {
		return licenceInfo != null ? licenceInfo.getStampLimit() : 0;
	}

	public boolean hasArchiveLicence() {
		return has(LicenceFeature.LICENCE_ARCHIVE);
	}

	public boolean hasSecsignidSignaturePortal() {
		return has(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL);
	}

	public boolean hasSecsignidSignaturePortalArchive() {
		return has(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE);
	}

	public boolean hasSecsignidSignaturePortalSecsigner() {
		return has(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_SECSIGNER);
	}

	public boolean hasPortalArchiveShare() {
		return has(LicenceFeature.LICENCE_PORTAL_ARCHIVE_SHARE);
	}

	/**
	 * @return whether the extended workflow features of the signature portal are licensed (QR code
	 *         signatures, the portal archive, revoking workflow documents, archiving deleted
	 *         workflows): the signature portal together with its archive
	 */
	public boolean hasExtendedWorkflowFeatures() {
		return has(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL) && has(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE);
	}

	/** @return whether the portal is licensed: its configuration is an allowed data process */
	public boolean hasPortal() {
		return isDataProcessAllowed("welroren.secsignid.rest.portal.v1.PortalConfiguration.getPortalConfiguration", false, false);
	}

	/** @return whether the licence permits more than one organisation (an organisation limit of 0, unlimited, or above 1) */
	public boolean hasMultipleOrgs() {
		return licenceInfo != null && (getMaxOrgCount() == 0 || getMaxOrgCount() > 1);
	}

	public boolean hasProvideIdpOidc() {
		return has(LicenceFeature.LICENCE_PROVIDE_IDP_OIDC);
	}

	public boolean hasUseIdpOidc() {
		return has(LicenceFeature.LICENCE_USE_IDP_OIDC);
	}

	public boolean hasProvideIdpSaml() {
		return has(LicenceFeature.LICENCE_PROVIDE_IDP_SAML);
	}

	public boolean hasUseIdpSaml() {
		return has(LicenceFeature.LICENCE_USE_IDP_SAML);
	}

	public boolean hasMobileAuthentication() {
		return has(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION);
	}

	public boolean hasMobileAuthenticationWithMultipleOrgs() {
		return has(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS);
	}

	public boolean hasFido() {
		return has(LicenceFeature.LICENCE_FIDO);
	}

	public boolean hasTotp() {
		return has(LicenceFeature.LICENCE_TOTP);
	}

	public boolean hasMailOtp() {
		return has(LicenceFeature.LICENCE_MAIL_OTP);
	}

	public boolean hasAutosigpos() {
		return has(LicenceFeature.LICENCE_AUTOSIGPOS);
	}

	public boolean hasSigPosNavigator() {
		return has(LicenceFeature.LICENCE_SIG_POS_NAVIGATOR);
	}

	public boolean hasQrCodeSignature() {
		return has(LicenceFeature.LICENCE_QR_CODE_SIGNATURE);
	}

	public boolean hasPublicSignatureVerificationPage() {
		return has(LicenceFeature.LICENCE_PUBLIC_SIGNATURE_VERIFICATION_PAGE);
	}

	public boolean hasAiServer() {
		return has(LicenceFeature.LICENCE_AI_SERVER);
	}

	public boolean hasPayment() {
		return has(LicenceFeature.LICENCE_PAYMENT);
	}

	public boolean hasPaymentUsercontingents() {
		return has(LicenceFeature.LICENCE_PAYMENT_USERCONTINGENTS);
	}

	public boolean hasPaymentInvoice() {
		return has(LicenceFeature.LICENCE_PAYMENT_INVOICE);
	}

	public boolean hasUserContingents() {
		return has(LicenceFeature.LICENCE_USER_CONTINGENTS);
	}

	public boolean hasFormEditor() {
		return has(LicenceFeature.LICENCE_FORM_EDITOR);
	}

	public boolean hasFormPlus() {
		return has(LicenceFeature.LICENCE_FORM_PLUS);
	}

	public boolean hasWebformDesigner() {
		return has(LicenceFeature.LICENCE_WEBFORM_DESIGNER);
	}

	public boolean hasUploadDocuments() {
		return has(LicenceFeature.LICENCE_UPLOAD_DOCUMENTS);
	}

	public boolean hasCheckDocuments() {
		return has(LicenceFeature.LICENCE_CHECK_DOCUMENTS);
	}

	public boolean hasBulkSignature() {
		return has(LicenceFeature.LICENCE_BULK_SIGNATURE);
	}

	public boolean hasEid() {
		return has(LicenceFeature.LICENCE_EID);
	}

	public boolean hasSignAtRemoteTrustcenter() {
		return has(LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER);
	}

	public boolean hasCertificateServiceMgr() {
		return has(LicenceFeature.LICENCE_USE_CERTIFICATE_SERVICE_MGR);
	}

	public boolean hasGenerateCertificates() {
		return has(LicenceFeature.LICENCE_GENERATE_CERTIFICATES);
	}

	public boolean hasPluginRegistration() {
		return has(LicenceFeature.LICENCE_PLUGIN_REGISTRATION);
	}

	public boolean hasArchisafeInterface() {
		return has(LicenceFeature.LICENCE_ARCHISAFE_INTERFACE);
	}

	public boolean hasTimestampServer() {
		return has(LicenceFeature.LICENCE_TIMESTAMP_SERVER);
	}

	public boolean hasSoftkey() {
		return has(LicenceFeature.LICENCE_SOFTKEY);
	}
}
