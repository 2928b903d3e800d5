/*
 * Checked exception for repository failures. It carries a message, an optional cause and an
 * optional integer error code.
 */
package welroren.secsignerext;

public class SecSignException extends Exception {

	private static final long serialVersionUID = 7286545586832592722L;

	/**
	 * Stays 0 when a constructor without an errorCode argument is used, so 0 also stands for "no
	 * code given".
	 */
	private int errorCode;

	public SecSignException(String msg) {
		super(msg);
	}

	public SecSignException(String msg, Exception e) {
		super(msg, e);
	}

	public SecSignException(String msg, int errorCode) {
		super(msg);
		this.errorCode = errorCode;
	}

	public SecSignException(String msg, int errorCode, Exception e) {
		super(msg, e);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
