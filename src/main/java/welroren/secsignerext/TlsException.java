package welroren.secsignerext;

/**
 * Thrown when a TLS handshake step (server authentication, signature) cannot be done.
 */
public class TlsException extends Exception {

    public TlsException(String message) {
        super(message);
    }

    public TlsException(String message, Throwable cause) {
        super(message, cause);
    }
}
