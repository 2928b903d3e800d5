/*
 * Carries the outcome of checking one signature and its certificate: a numeric status with
 * messages, the certificate bytes and identity, signing time, where a PDF signature sits, an
 * optional report PDF and flags about qualification, timestamps and document integrity. Unlike the
 * stored rows it is a plain Serializable value with no attribute list. Only qualified and
 * qualifiedZertES can be null; the other flags are primitive, so one never set reads as false, the
 * same as a negative answer.
 */
package welroren.secpki.bo;

import java.io.Serializable;

/**
 * The result of checking one signer's signature and certificate, as returned by the signature
 * server's verification.
 */
public class CertificateCheckResult implements Serializable {
	private static final long serialVersionUID = 20260301001L;

	/**
	 * Defaults to 0, so an instance never given setCertStatus reports the success code.
	 */
	private int certStatus;
	/**
	 * Has no setter in this class, so it stays null on an instance filled only through this
	 * class's methods.
	 */
	private String certStatusCheckMsg;
	private String certStatusErrorMsg;
	/**
	 * This array, signatureRect and the report PDF are stored and returned without copying, so a
	 * change made through any reference shows through all of them.
	 */
	private byte[] certificate;
	private String issuer;
	private String serialNumber;
	private String signersName;
	private java.util.Date signingTime;
	/**
	 * Like the report PDF, the ZertES flag and six of the boolean flags below, this has no setter
	 * in this class and keeps its default on an instance filled only through its setters.
	 */
	private Integer sigContextTypeId;
	private Integer pageIndex;
	private float[] signatureRect;
	private Integer pdfDocumentVersion;
	private byte[] verificationReportPdf;
	private Boolean qualified;
	private Boolean qualifiedZertES;
	/**
	 * Primitive flags from here down default to false, so false also stands for a check that was
	 * never reported.
	 */
	private boolean seal;
	private boolean privKeyInQualifiedSignatureCreationDevice;
	private boolean eidasTrustedListUsed;
	private boolean ocspRespFromSigUsed;
	private boolean certChainFoundInSig;
	private boolean timestampOnly;
	private boolean signingTimeBasedOnTimestamp;
	private boolean signatureContainsTimestamp;
	private boolean documentHashMatchesSignature;
	private boolean refersToAllDocVersions;
	private boolean visibleContentChanged;

	/** @return 0 for a valid certificate, else the code of the check that failed (for example 304, 311, 316, 325) */
	public int getCertStatus() {
		return certStatus;
	}

	public String getCertStatusCheckMsg() {
		return certStatusCheckMsg;
	}

	public String getCertStatusErrorMsg() {
		return certStatusErrorMsg;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getSignersName() {
		return signersName;
	}

	/**
	 * Returns the Date object itself, so changing it alters this result.
	 */
	public java.util.Date getSigningTime() {
		return signingTime;
	}

	/** @return the signature context type, which names the legal framework when no check result does */
	public Integer getSigContextTypeId() {
		return sigContextTypeId;
	}

	/** @return the zero-based page of a PDF signature */
	public Integer getPageIndex() {
		return pageIndex;
	}

	/** @return the rectangle of a PDF signature on its page */
	public float[] getSignatureRect() {
		return signatureRect;
	}

	public Integer getPdfDocumentVersion() {
		return pdfDocumentVersion;
	}

	public byte[] getVerificationReportPdf() {
		return verificationReportPdf;
	}

	/** @return whether the certificate is qualified; null if unknown */
	public Boolean isQualified() {
		return qualified;
	}

	/** @return whether the signature is qualified under the Swiss ZertES; null if unknown */
	public Boolean isQualifiedZertES() {
		return qualifiedZertES;
	}

	public boolean isSeal() {
		return seal;
	}

	public boolean isPrivKeyInQualifiedSignatureCreationDevice() {
		return privKeyInQualifiedSignatureCreationDevice;
	}

	public boolean isEidasTrustedListUsed() {
		return eidasTrustedListUsed;
	}

	public boolean isOcspRespFromSigUsed() {
		return ocspRespFromSigUsed;
	}

	public boolean isCertChainFoundInSig() {
		return certChainFoundInSig;
	}

	public boolean isTimestampOnly() {
		return timestampOnly;
	}

	public boolean isSigningTimeBasedOnTimestamp() {
		return signingTimeBasedOnTimestamp;
	}

	public boolean isSignatureContainsTimestamp() {
		return signatureContainsTimestamp;
	}

	public boolean isDocumentHashMatchesSignature() {
		return documentHashMatchesSignature;
	}

	public boolean isRefersToAllDocVersions() {
		return refersToAllDocVersions;
	}

	public boolean isVisibleContentChanged() {
		return visibleContentChanged;
	}

	public void setCertStatus(int certStatus) {
		this.certStatus = certStatus;
	}

	public void setCertStatusErrorMsg(String certStatusErrorMsg) {
		this.certStatusErrorMsg = certStatusErrorMsg;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setSignersName(String signersName) {
		this.signersName = signersName;
	}

	public void setSigningTime(java.util.Date signingTime) {
		this.signingTime = signingTime;
	}

	public void setPageIndex(Integer pageIndex) {
		this.pageIndex = pageIndex;
	}

	public void setSignatureRect(float[] signatureRect) {
		this.signatureRect = signatureRect;
	}

	public void setPdfDocumentVersion(Integer pdfDocumentVersion) {
		this.pdfDocumentVersion = pdfDocumentVersion;
	}

	public void setQualified(Boolean qualified) {
		this.qualified = qualified;
	}

	public void setSeal(boolean seal) {
		this.seal = seal;
	}

	public void setPrivKeyInQualifiedSignatureCreationDevice(boolean privKeyInQualifiedSignatureCreationDevice) {
		this.privKeyInQualifiedSignatureCreationDevice = privKeyInQualifiedSignatureCreationDevice;
	}

	public void setTimestampOnly(boolean timestampOnly) {
		this.timestampOnly = timestampOnly;
	}

	public void setDocumentHashMatchesSignature(boolean documentHashMatchesSignature) {
		this.documentHashMatchesSignature = documentHashMatchesSignature;
	}

	public void setRefersToAllDocVersions(boolean refersToAllDocVersions) {
		this.refersToAllDocVersions = refersToAllDocVersions;
	}
}
