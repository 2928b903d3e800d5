package welroren.secsignerext;

/**
 * Thrown when an operator of a content stream cannot be carried out.
 */
public class ContentParseException extends RuntimeException {

    public ContentParseException(String message) {
        super(message);
    }

    public ContentParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
