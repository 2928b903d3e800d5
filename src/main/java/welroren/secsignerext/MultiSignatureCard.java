package welroren.secsignerext;

/**
 * A signature card that makes more than one signature per PIN verification.
 */
public interface MultiSignatureCard {

	/** The signatures still allowed before the PIN must be verified again; MAX_VALUE for no limit. */
	default int getRemainingSignatures() {
		return Integer.MAX_VALUE;
	}
}
