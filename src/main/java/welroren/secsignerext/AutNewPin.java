package welroren.secsignerext;

/**
 * New value of the authentication PIN (PIN.AUT), global PIN 1 of the card (P2 0x01).
 */
public class AutNewPin extends PinUpdate {

	public AutNewPin(String newPin) {
		super("PIN.AUT", 0x01, newPin);
	}
}
