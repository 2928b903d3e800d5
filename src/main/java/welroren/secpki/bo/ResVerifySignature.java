package welroren.secpki.bo;

import welroren.secpki.api.SecPKIResponse;

/**
 * The signature server's answer to a {@link ReqVerifySignature}: the status and one result per
 * document sent.
 */
public class ResVerifySignature extends SecPKIResponse {
	private static final long serialVersionUID = 20260301001L;

	private boolean valid;
	private DocumentSigCheckResult[] documentSigCheckResult;

	/** @return true if all signatures of all documents are valid */
	public boolean getValid() {
		return valid;
	}

	public DocumentSigCheckResult[] getDocumentSigCheckResult() {
		return documentSigCheckResult;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setDocumentSigCheckResult(DocumentSigCheckResult[] documentSigCheckResult) {
		this.documentSigCheckResult = documentSigCheckResult;
	}
}
