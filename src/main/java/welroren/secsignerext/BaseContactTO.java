package welroren.secsignerext;

/**
 * Base of the transfer objects of contacts and of the generic transfer object.
 */
public abstract class BaseContactTO extends TransferObject {

	private static final long serialVersionUID = 1L;
}
