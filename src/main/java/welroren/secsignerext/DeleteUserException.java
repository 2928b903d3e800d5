package welroren.secsignerext;

/**
 * The data of a user being deleted could not be removed or unlinked.
 */
public class DeleteUserException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public DeleteUserException(String message, Throwable cause) {
		super(message, cause);
	}
}
