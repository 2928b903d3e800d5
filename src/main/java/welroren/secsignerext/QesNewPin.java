package welroren.secsignerext;

/**
 * New value of the signature PIN (PIN.QES), local PIN 1 of DF.QES (P2 0x81).
 */
public class QesNewPin extends PinUpdate {

	public QesNewPin(String newPin) {
		super("PIN.QES", 0x81, newPin);
	}
}
