package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

/**
 * One PACE run on a D-Trust card: the password (here the card access number looked up for the
 * card) and its PACE reference; a null password is to be entered on the reader's PIN pad.
 */
public class PaceStart {

	/** PACE password reference of the card access number (CAN). */
	protected static final int CAN = 2;

	/** PACE password reference of a PIN. */
	protected static final int PIN = 3;

	private final String name;

	private final int passwordRef;

	private final String password;

	/** PACE with the card access number. */
	public PaceStart(String can) {
		this("CAN", CAN, can);
	}

	protected PaceStart(String name, int passwordRef, String password) {
		this.name = name;
		this.passwordRef = passwordRef;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public int getPasswordRef() {
		return passwordRef;
	}

	/** The password bytes (ISO 8859-1), null when it is entered on the PIN pad. */
	public byte[] getPassword() {
		return null == password ? null : password.getBytes(StandardCharsets.ISO_8859_1);
	}
}
