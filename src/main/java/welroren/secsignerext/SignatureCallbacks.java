/*
 * Holds success, error and cancel return URLs, each cut to at most 255 characters. ofSuccessUrl
 * uses one URL for all three. ofWithProcessErrors derives the error and cancel URLs by appending
 * event-code parameters to the success URL.
 */
package welroren.secsignerext;

/**
 * The signature callbacks.
 * 
 */
public class SignatureCallbacks {
	static public SignatureCallbacks ofSuccessUrl(String success)
	{
		return new SignatureCallbacks(success);
	}
	
	static public SignatureCallbacks ofWithProcessErrors(String success)
	{
		// The constructor order is success, error, cancel, so SigProcessError goes to the error
		// URL and SigProcessCancel to the cancel URL.
		return new SignatureCallbacks(success,
				               UrlHelper.appendParameter(success, IdentEventCode.SigProcessError.name()),
				               UrlHelper.appendParameter(success, IdentEventCode.SigProcessCancel.name()));
	}
	
	final private String successUrl;
	final private String cancelUrl;
	final private String errorUrl;

	private SignatureCallbacks(String success) {
		this(success, success, success);
	}
	
	public SignatureCallbacks(String success, String error, String cancel) {

		// Truncation happens after any appending. For a 250-character success URL, the appended
		// parameter is cut once the total passes 255 characters.
		this.successUrl = StringUtils.truncate(success, 255);
		this.cancelUrl = StringUtils.truncate(cancel, 255);
		this.errorUrl = StringUtils.truncate(error, 255);
	}

	public String getSuccessUrl(){
		return this.successUrl;
	}

	public String getCancelUrl() {
		return this.cancelUrl;
	}

	public String getErrorUrl() {
		return this.errorUrl;
	}

}
