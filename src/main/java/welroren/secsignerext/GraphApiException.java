package welroren.secsignerext;

/**
 * A Microsoft Graph request that failed; error code 2 means the object looked for does not exist.
 */
public class GraphApiException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public GraphApiException(int errorCode, String msg) {
		super(errorCode, msg);
	}
}
