/*
 * Response carrying an array of DocumentSig entries, set and read through plain accessors; result
 * code and errors live in SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class DocumentSigResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100015L;

	private welroren.secpki.bo.DocumentSig[] documents;

	public DocumentSigResponse() {
	}

	public DocumentSigResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * Return the documents
	 */
	public welroren.secpki.bo.DocumentSig[] getDocuments() {
		return this.documents;
	}

	/**
	 * The documents
	 */
	public void setDocuments(welroren.secpki.bo.DocumentSig[] documents) {
		// Stores the caller's array itself, not a copy.
		this.documents = documents;
	}

}
