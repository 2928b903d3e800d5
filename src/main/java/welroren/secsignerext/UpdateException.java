package welroren.secsignerext;

/**
 * A database update that did not change the rows it should have changed.
 */
public class UpdateException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public UpdateException(String msg) {
		super(msg);
	}
}
