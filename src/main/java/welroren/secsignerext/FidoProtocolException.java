package welroren.secsignerext;

/**
 * Thrown when a FIDO/WebAuthn structure or a certificate in it violates the protocol.
 */
public class FidoProtocolException extends Exception {

    public FidoProtocolException(String message) {
        super(message);
    }
}
