package welroren.secsignerext;

/**
 * PACE with the signature PIN (PIN.QES) as password, proving it before PIN.QES is set anew.
 */
public class QesPinPace extends PaceStart {

	/** @param pin the current PIN.QES, null to take it on the PIN pad */
	public QesPinPace(String pin) {
		super("PIN.QES", PIN, pin);
	}
}
