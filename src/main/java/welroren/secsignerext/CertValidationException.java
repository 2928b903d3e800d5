package welroren.secsignerext;

/**
 * Thrown when a certificate chain does not validate.
 */
public class CertValidationException extends Exception {

    public CertValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
