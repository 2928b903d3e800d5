package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the maker's check that a licence was signed by one of its authorised licence
 * signers. The certificates of those signers are not in the repository, so no signer is
 * authorised: every licence is refused.
 */
public final class SignerVerifier {

	private SignerVerifier() {
	}

	/**
	 * @return always false: no licence signer can be recognised here
	 */
	public static boolean isAuthorizedSigner(@Nullable Certificate2 signer) {
		return false;
	}
}
