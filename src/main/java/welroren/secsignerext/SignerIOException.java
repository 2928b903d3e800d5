/*
 * IOException variant whose only constructor requires both a message and a cause.
 */
package welroren.secsignerext;

import java.io.IOException;

public class SignerIOException extends IOException {

	private static final long serialVersionUID = -8198199619389185612L;

	public SignerIOException(String message, Throwable cause) {
		super(message, cause);
	}

}
