/*
 * Checked exception carrying a message and, optionally, a cause or an integer error code;
 * getErrorCode returns 0 unless the code-taking constructor was used.
 */
package welroren.secsignerext;

public class SignerException extends Exception {

	private static final long serialVersionUID = 538884181851513189L;
	
	private int errorCode;

	public SignerException(String message) {
		super(message);
	}

	public SignerException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public SignerException(String message, int errorCode) {
		super(message);
		
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}	

}
