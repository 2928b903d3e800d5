/*
 * Carries the options of a signature check as plain fields. A caller fills it through the setters.
 * Getters exist only for the document array, the four certificate and CA requirement flags and
 * returnSignersCert. Any boolean left unset is false, any string null and the tolerance zero, so a
 * fresh instance asks for no extra checks, reports or inserted timestamps. Java serialization
 * covers every field, since none is transient or static apart from the version constant.
 */
package welroren.secpki.bo;

import java.io.Serializable;

/**
 * A request to the signature server to verify the signatures of documents, with the checks to
 * apply and the results to return.
 */
public class ReqVerifySignature implements Serializable {
	/**
	 * Serialized-form version: a stream written with a different value fails to deserialize, so
	 * keep it in step with changes to the field layout.
	 */
	private static final long serialVersionUID = 20260301001L;

	/**
	 * Held by reference: the setter stores, and the getter returns, the caller's array itself, so
	 * changes to its elements after setting show in the request.
	 */
	private DocumentSig[] documentSig;
	private boolean verifyAll;
	private boolean enableSignatureEvidencePreservation;
	private boolean enforceAlgSuitability;
	private boolean generateVerifyReportsPDF;
	private boolean generateOverallVerifyReportPDF;
	/**
	 * Null until set; the setter stores any string without checking it.
	 */
	private String verifyReportLanguage;
	private boolean requireNonRepudiationFlag;
	private String requiredAdmissionProfessionOid;
	private boolean ignoreOcspResponseEmbeddedInSig;
	/**
	 * Plain int, so an unset value and an explicit zero look the same to any reader of this field.
	 */
	private int signatureFutureAgeTolerance;
	private boolean requireQualifiedCert;
	private boolean requirePrivKeyInQualifiedSignatureCreationDevice;
	private boolean requireTrustedCA;
	private boolean requireKnownCA;
	private boolean allowPseudonym;
	private boolean returnSignersCert;
	private boolean returnSignersUserId;
	private boolean treatExistingSigAsError;
	private boolean insertTimestampIfMissing;
	private boolean insertArchiveTimestamp;

	/**
	 * Accepts null or an empty array without complaint; nothing here requires at least one
	 * document.
	 */
	public void setDocumentSig(DocumentSig[] documentSig) {
		this.documentSig = documentSig;
	}

	/** Whether the whole document is searched for signatures, not only the last one. */
	public void setVerifyAll(boolean verifyAll) {
		this.verifyAll = verifyAll;
	}

	public void setEnableSignatureEvidencePreservation(boolean enableSignatureEvidencePreservation) {
		this.enableSignatureEvidencePreservation = enableSignatureEvidencePreservation;
	}

	public void setEnforceAlgSuitability(boolean enforceAlgSuitability) {
		this.enforceAlgSuitability = enforceAlgSuitability;
	}

	public void setGenerateVerifyReportsPDF(boolean generateVerifyReportsPDF) {
		this.generateVerifyReportsPDF = generateVerifyReportsPDF;
	}

	public void setGenerateOverallVerifyReportPDF(boolean generateOverallVerifyReportPDF) {
		this.generateOverallVerifyReportPDF = generateOverallVerifyReportPDF;
	}

	public void setVerifyReportLanguage(String verifyReportLanguage) {
		this.verifyReportLanguage = verifyReportLanguage;
	}

	public void setRequireNonRepudiationFlag(boolean requireNonRepudiationFlag) {
		this.requireNonRepudiationFlag = requireNonRepudiationFlag;
	}

	public void setRequiredAdmissionProfessionOid(String requiredAdmissionProfessionOid) {
		this.requiredAdmissionProfessionOid = requiredAdmissionProfessionOid;
	}

	public void setIgnoreOcspResponseEmbeddedInSig(boolean ignoreOcspResponseEmbeddedInSig) {
		this.ignoreOcspResponseEmbeddedInSig = ignoreOcspResponseEmbeddedInSig;
	}

	/** The time a signature may lie in the future; not set, the server's default applies. */
	public void setSignatureFutureAgeTolerance(int signatureFutureAgeTolerance) {
		this.signatureFutureAgeTolerance = signatureFutureAgeTolerance;
	}

	public void setRequireQualifiedCert(boolean requireQualifiedCert) {
		this.requireQualifiedCert = requireQualifiedCert;
	}

	public void setRequirePrivKeyInQualifiedSignatureCreationDevice(boolean requirePrivKeyInQualifiedSignatureCreationDevice) {
		this.requirePrivKeyInQualifiedSignatureCreationDevice = requirePrivKeyInQualifiedSignatureCreationDevice;
	}

	public void setRequireTrustedCA(boolean requireTrustedCA) {
		this.requireTrustedCA = requireTrustedCA;
	}

	public void setRequireKnownCA(boolean requireKnownCA) {
		this.requireKnownCA = requireKnownCA;
	}

	public void setAllowPseudonym(boolean allowPseudonym) {
		this.allowPseudonym = allowPseudonym;
	}

	public void setReturnSignersCert(boolean returnSignersCert) {
		this.returnSignersCert = returnSignersCert;
	}

	public void setReturnSignersUserId(boolean returnSignersUserId) {
		this.returnSignersUserId = returnSignersUserId;
	}

	public void setTreatExistingSigAsError(boolean treatExistingSigAsError) {
		this.treatExistingSigAsError = treatExistingSigAsError;
	}

	public void setInsertTimestampIfMissing(boolean insertTimestampIfMissing) {
		this.insertTimestampIfMissing = insertTimestampIfMissing;
	}

	public void setInsertArchiveTimestamp(boolean insertArchiveTimestamp) {
		this.insertArchiveTimestamp = insertArchiveTimestamp;
	}

	/**
	 * Returns the stored array itself, or null if setDocumentSig was never called.
	 */
	public DocumentSig[] getDocumentSig() {
		return documentSig;
	}

	/**
	 * Only these requirement flags and returnSignersCert can be read back here; every other option
	 * is set-only within this class.
	 */
	public boolean isRequireQualifiedCert() {
		return requireQualifiedCert;
	}

	public boolean isRequirePrivKeyInQualifiedSignatureCreationDevice() {
		return requirePrivKeyInQualifiedSignatureCreationDevice;
	}

	public boolean isRequireTrustedCA() {
		return requireTrustedCA;
	}

	public boolean isRequireKnownCA() {
		return requireKnownCA;
	}

	public boolean isReturnSignersCert() {
		return returnSignersCert;
	}
}
