package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * Signature algorithms of COSE keys (RFC 9053, IANA COSE Algorithms) with their registered values,
 * as WebAuthn credentials name them.
 */
public enum CoseAlgorithm {
	ES256(-7),
	EdDSA(-8),
	ES384(-35),
	ES512(-36),
	PS256(-37),
	PS384(-38),
	PS512(-39),
	RS256(-257),
	RS384(-258),
	RS512(-259),
	RS1(-65535);

	private final int value;

	CoseAlgorithm(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** @return the algorithm with this registered value, or null if it is none of these */
	@Nullable
	public static CoseAlgorithm fromValue(int value) {
		for (CoseAlgorithm alg : values()) {
			if (alg.value == value) {
				return alg;
			}
		}
		return null;
	}
}
