package welroren.secsignerext;

/**
 * Thrown, if a PDF is in unexpected format and does not have required values.
 */
public class PdfFormatException extends SignerException {

	/**
	 * A fixed serial version keeps serialized instances readable while the class stays compatible.
	 */
	private static final long serialVersionUID = 463572992526412393L;

	/**
	 * @param message The message
	 */
	public PdfFormatException(String message) {
		super(message);
	}

	/**
	 * @param message The message
	 * @param cause The cause
	 */
	public PdfFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
