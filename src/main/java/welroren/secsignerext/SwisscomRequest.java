package welroren.secsignerext;

/**
 * A signature request at the Swisscom All-in Signing Service (AIS): the request ID, the ID of
 * the asynchronous request to poll, the consent URL the signer is sent to and the documents with their signatures once the request has finished.
 */
public class SwisscomRequest {

	private final String id;

	private SignatureDataSet[] signedDocs;

	private String asyncRequestId;

	private String redirectUrl;

	/** The login hint the signer must be named by in the next call; no answer of the AIS protocol sets it. */
	private String loginHintMethod;

	private String loginHintValue;

	private boolean finished;

	private boolean canceled;

	private boolean timedOut;

	private String errorMessage;

	/** The code and reference ID the provider's redirect back to the portal carries. */
	private String code;

	private String refId;

	public SwisscomRequest(String id, SignatureDataSet[] signedDocs) {
		this.id = id;
		this.signedDocs = signedDocs;
	}

	public String getId() {
		return id;
	}

	/** @return the documents of the request; their signatures are set once it has finished */
	public SignatureDataSet[] getSignedDocs() {
		return signedDocs;
	}

	/** @return the response ID to poll while the request is pending, else null */
	public String getAsyncRequestId() {
		return asyncRequestId;
	}

	void setAsyncRequestId(String asyncRequestId) {
		this.asyncRequestId = asyncRequestId;
	}

	/** @return the consent URL the signer's browser is sent to, or null if the signer confirms on the phone */
	public String getRedirectUrl() {
		return redirectUrl;
	}

	void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public String getLoginHintMethod() {
		return loginHintMethod;
	}

	public String getLoginHintValue() {
		return loginHintValue;
	}

	public boolean isFinished() {
		return finished;
	}

	void setFinished(boolean finished) {
		this.finished = finished;
	}

	public boolean isCanceled() {
		return canceled;
	}

	void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public boolean isTimedOut() {
		return timedOut;
	}

	void setTimedOut(boolean timedOut) {
		this.timedOut = timedOut;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	/** Drops the documents and their signatures. */
	public void release() {
		signedDocs = new SignatureDataSet[0];
	}
}
