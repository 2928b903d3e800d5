package welroren.secsignerext;

/**
 * Thrown when a text is no valid JSON or a JSON value is not of the expected kind.
 */
public class JsonParseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JsonParseException(String msg) {
		super(msg);
	}
}
