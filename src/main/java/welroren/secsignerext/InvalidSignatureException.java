package welroren.secsignerext;

/**
 * Thrown when a signature cannot be verified, e.g. because its algorithm is not supported.
 */
public class InvalidSignatureException extends java.text.ParseException {

    private final String algorithm;

    public InvalidSignatureException(String message, String algorithm) {
        super(message, 0);
        this.algorithm = algorithm;
    }

    /** Returns the signature algorithm concerned, or null. */
    public String getAlgorithm() {
        return algorithm;
    }
}
