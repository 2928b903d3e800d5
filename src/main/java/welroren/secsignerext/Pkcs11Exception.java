package welroren.secsignerext;

/**
 * Thrown when a PKCS#11 call returns an error code (CKR_*).
 */
public class Pkcs11Exception extends Exception {

    private final int errorCode;

    public Pkcs11Exception(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
