package welroren.secsignerext;

/**
 * Thrown when encrypting, decrypting or encoding key material fails.
 */
public class XmlCryptoException extends Exception {

    public XmlCryptoException(String message) {
        super(message);
    }

    public XmlCryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
