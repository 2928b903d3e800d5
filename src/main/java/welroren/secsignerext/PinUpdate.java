package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

/**
 * A new value for one PIN of a D-Trust card: the PIN's name, its reference (VERIFY/CHANGE P2) and
 * the new PIN.
 */
public abstract class PinUpdate {

	private final String name;

	private final int pinP2;

	private final String newPin;

	protected PinUpdate(String name, int pinP2, String newPin) {
		this.name = name;
		this.pinP2 = pinP2;
		this.newPin = newPin;
	}

	public String getName() {
		return name;
	}

	public int getPinP2() {
		return pinP2;
	}

	/** The new PIN as ISO 8859-1 bytes. */
	public byte[] getNewPin() {
		return newPin.getBytes(StandardCharsets.ISO_8859_1);
	}
}
