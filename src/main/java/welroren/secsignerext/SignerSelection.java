package welroren.secsignerext;

/**
 * A signing request at a cloud signature consortium API provider: the URL the user approves it
 * at, the documents, the PKCE code verifier and OAuth state, the authorization code the provider
 * sends back, and the signatures and OCSP responses it returns.
 */
public class SignerSelection {

	private final String redirectUrl;

	private final SignatureDataSet[] signatureDataSets;

	private final String codeVerifier;

	private String state;

	private String authorizationCode;

	private byte[][] ocspResponses;

	private boolean finished;

	private boolean canceled;

	private boolean timedOut;

	private String error;

	public SignerSelection(String redirectUrl, SignatureDataSet[] signatureDataSets, String codeVerifier) {
		this.redirectUrl = redirectUrl;
		this.signatureDataSets = signatureDataSets;
		this.codeVerifier = codeVerifier;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public SignatureDataSet[] getSignatureDataSets() {
		return signatureDataSets;
	}

	public String getCodeVerifier() {
		return codeVerifier;
	}

	/** @return the OAuth state, which identifies the request at the provider */
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	public byte[][] getOcspResponses() {
		return ocspResponses;
	}

	public void setOcspResponses(byte[][] ocspResponses) {
		this.ocspResponses = ocspResponses;
	}

	/** Marks the request as answered with signatures. */
	public void markSigned() {
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public boolean isTimedOut() {
		return timedOut;
	}

	public String getError() {
		return error;
	}
}
