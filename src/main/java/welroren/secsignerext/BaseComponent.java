package welroren.secsignerext;

/**
 * Base of the transfer objects of components (such as LLM tools) handed to the client.
 */
public abstract class BaseComponent extends TransferObject {

	private static final long serialVersionUID = 1L;
}
