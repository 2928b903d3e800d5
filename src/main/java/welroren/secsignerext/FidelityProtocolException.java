package welroren.secsignerext;

/**
 * Thrown when a protocol structure (certificate list, response) violates its specification.
 */
public class FidelityProtocolException extends Exception {

    public FidelityProtocolException(String message) {
        super(message);
    }
}
