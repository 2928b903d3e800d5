package welroren.secsignerext;

/**
 * Thrown if a PDF document cannot be built.
 */
public class PdfException extends SignerException {

    private static final long serialVersionUID = 1L;

    public PdfException(String message) {
        super(message);
    }

    public PdfException(String message, Throwable cause) {
        super(message, cause);
    }
}
