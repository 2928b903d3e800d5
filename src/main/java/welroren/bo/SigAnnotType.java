package welroren.bo;

/**
 * The types of signature annotations (SigAnnotation.annotationType). A signing action's
 * annotation has the code of its local action (2 simple, 3 advanced, 4 qualified signature,
 * 5 qualified seal, 19 timestamp, 21 general signature); 6 is the initials and 8 the QR code
 * annotation. The external signers' variant of a type is stored under the type plus 1000.
 */
public final class SigAnnotType {

	/** The types every tenant starts with, one annotation each. */
	public static final int[] DEFAULT_TYPES = { 2, 3, 4, 5, 6, 8, 19, 21 };

	private SigAnnotType() {
	}
}
