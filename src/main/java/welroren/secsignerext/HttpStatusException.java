package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * An HTTP status of 400 or above answered to an outgoing {@link HttpRequest}; the error code is the
 * status, and the answer's body stays readable.
 */
public class HttpStatusException extends ServiceException {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final transient UploadedFile response;

	public HttpStatusException(int statusCode, String msg, @NotNull UploadedFile response) {
		super(statusCode, msg);
		this.response = response;
	}

	public int getStatusCode() {
		return getErrorCode();
	}

	@NotNull
	public UploadedFile getResponse() {
		return response;
	}
}
