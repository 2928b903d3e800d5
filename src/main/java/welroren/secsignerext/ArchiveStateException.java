/*
 * Archive state error; as an IllegalStateException it is unchecked, so callers need not declare
 * it, and the cause form keeps the underlying exception.
 */
package welroren.secsignerext;

/**
 * Exception for invalid states.
 */
public class ArchiveStateException extends IllegalStateException {

    private static final long serialVersionUID = 2066594287840357349L;

    public ArchiveStateException(String message) {
        super(message);
    }

    public ArchiveStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
