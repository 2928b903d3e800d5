package welroren.secpki.bo;

import java.io.Serializable;

/**
 * The result of verifying the signatures of one document: overall validity, the result per
 * signer, the signature augmented with validation data and the overall report.
 */
public class DocumentSigCheckResult implements Serializable {
	private static final long serialVersionUID = 20260301001L;

	private boolean valid;
	private CertificateCheckResult[] signerCertCheckResults;
	private byte[] augmentedSignature;
	private byte[] overAllVerificationReportPdf;

	/** @return true if all signatures of the document are valid */
	public boolean isValid() {
		return valid;
	}

	public CertificateCheckResult[] getSignerCertCheckResults() {
		return signerCertCheckResults;
	}

	/** @return the signature with the validation data added (long-term validation), or null */
	public byte[] getAugmentedSignature() {
		return augmentedSignature;
	}

	/** @return the report over all signers of the document as PDF, or null if none was asked for */
	public byte[] getOverAllVerificationReportPdf() {
		return overAllVerificationReportPdf;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setSignerCertCheckResults(CertificateCheckResult[] signerCertCheckResults) {
		this.signerCertCheckResults = signerCertCheckResults;
	}
}
