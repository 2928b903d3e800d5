package welroren.secsignerext;

/**
 * PACE with the authentication PIN (PIN.AUT) as password, proving it before PIN.AUT is set anew.
 */
public class AutPinPace extends PaceStart {

	/** @param pin the current PIN.AUT, null to take it on the PIN pad */
	public AutPinPace(String pin) {
		super("PIN.AUT", PIN, pin);
	}
}
