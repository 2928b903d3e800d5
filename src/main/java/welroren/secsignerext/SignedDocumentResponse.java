/*
 * DocumentSigResponse subtype that inherits its document array and forwards result and errors
 * unchanged.
 */
package welroren.secsignerext;

public class SignedDocumentResponse extends DocumentSigResponse {
	private static final long serialVersionUID = 100005L;

	public SignedDocumentResponse() {
	}

	public SignedDocumentResponse(int result, String errors) {
		super(result, errors);
	}

}
