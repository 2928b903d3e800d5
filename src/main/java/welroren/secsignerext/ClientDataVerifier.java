/*
 * Checks a WebAuthn client data object against a stored FIDO credential before a registration or
 * an assertion is accepted. verifyClientData runs its checks in a fixed order: ceremony type,
 * origin host and https scheme, challenge, RP ID hash, user presence, user verification policy
 * and, for get ceremonies only, the backup flags and sign counter. The first failed check throws
 * IllegalArgumentException, so a normal return means every check applied to that ceremony passed.
 * verifyAuthenticatorFlags may set the backup-eligible flag on the passed credential object when
 * it is first seen.
 */
package welroren.secsignerext;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.FidoCredential;

public class ClientDataVerifier {

	public static void verifyClientData(@NotNull ClientData pkc, @NotNull FidoCredential bo, boolean strictUserVerification)
			throws URISyntaxException, JsonParseException {
		Objects.requireNonNull(pkc, "pkc");
		Objects.requireNonNull(bo, "bo");
		// The type match ignores case, and any value other than the two ceremony types is rejected
		// before the origin is parsed.
		if (!pkc.getType().equalsIgnoreCase("webauthn.create") && !pkc.getType().equalsIgnoreCase("webauthn.get")) {
			throw new IllegalArgumentException("Client Data Verify failed because the ClientDataJSON type is not webauthn.create or webauthn.get but " + pkc.getType());
		}

		String baseDomain = bo.getRpId();
		// A malformed origin makes the URI constructor throw URISyntaxException, and an origin
		// without a host yields null from getHost, which the next check rejects.
		URI origin = new URI(pkc.getOrigin());
		String rpOrigin = origin.getHost();
		// The host must equal the RP ID or end with a dot plus the RP ID. With RP ID example.org,
		// login.example.org passes but badexample.org fails because the dot is required. Only the
		// equality test ignores case.
		if (rpOrigin == null || (!rpOrigin.equalsIgnoreCase(baseDomain) && !rpOrigin.endsWith('.' + baseDomain))) {
			throw new IllegalArgumentException("Client Data Verify failed because the ClientDataJSON origin is not " + baseDomain + " but " + pkc.getOrigin());
		}

		// The scheme is checked after the host, so an http origin on a foreign host reports the
		// origin error first.
		if (!"https".equalsIgnoreCase(origin.getScheme())) {
			throw new IllegalArgumentException("Client Data Verify failed because the ClientDataJSON scheme is not https but " + origin.getScheme());
		}

		// The stored challenge is Base64 text, so it is decoded to raw bytes to compare with the
		// challenge parsed from the client data.
		SortableBytes expectedChallenge = new SortableBytes(Base64Codec.decode(bo.getLastSentChallenge()));
		SortableBytes clientDataChallenge = pkc.getChallenge();
		if (!clientDataChallenge.equals(expectedChallenge)) {
			throw new IllegalArgumentException("Client Data Verify failed because the ClientDataJSON challenge is not " + HexUtil.toHex(expectedChallenge.getBytes()) + " but "
					+ HexUtil.toHex(clientDataChallenge.getBytes()));
		}

		Sha256Digest dg = new Sha256Digest();
		// getBytes uses the platform default charset to encode the RP ID before hashing.
		dg.update(bo.getRpId().getBytes());
		SortableBytes expectedRpIdHash = new SortableBytes(dg.digest());
		SortableBytes actualRpIdHash;
		// For create the authenticator data sits inside the attestation object, and for get it is
		// carried directly on the client data.
		if (pkc.getType().equalsIgnoreCase("webauthn.create")) {
			actualRpIdHash = pkc.getAttestationObject().getAuthenticatorData().getRpIdHash();
		} else {
			actualRpIdHash = pkc.getAuthenticatorData().getRpIdHash();
		}

		if (!expectedRpIdHash.equals(actualRpIdHash)) {
			throw new IllegalArgumentException("Client Data Verify failed because the RpIdHash is not " + HexUtil.toHex(expectedRpIdHash.getBytes()) + " but "
					+ HexUtil.toHex(actualRpIdHash.getBytes()));
		}

		AuthenticatorData authData;
		if (pkc.getType().equalsIgnoreCase("webauthn.create")) {
			authData = pkc.getAttestationObject().getAuthenticatorData();
		} else {
			authData = pkc.getAuthenticatorData();
		}

		// User presence may only be missing for a conditional create, meaning a create whose last
		// sent options have mediation set to conditional.
		if (!authData.isUserPresent() && !isConditionalCreate(pkc, bo)) {
			throw new IllegalArgumentException("Client Data Verify failed because the User Presence flag is not set.");
		}

		boolean uv = authData.isUserVerified();
		// A missing UV flag fails only if stored options exist and their credential protection
		// policy demands UV. Without stored options a missing UV flag passes here.
		if (!uv && bo.getLastSentOptions() != null) {
			String cpPolicy = new String(bo.getLastSentOptions(), StandardCharsets.UTF_8);
			if (CredentialProtectionParser.parse(cpPolicy).requiresUserVerification()) {
				throw new IllegalArgumentException("Client Data Verify failed because the User Verification Flag is not set but was required");
			}
		}

		// The flag and counter checks run last, so the credential object is only changed after
		// every earlier check has passed.
		if (pkc.getType().equalsIgnoreCase("webauthn.get")) {
			// In strict mode, multi-device passkeys (BE=1) must come with the UV flag set.
			if (strictUserVerification && pkc.getAuthenticatorData().isBackupEligible() && !uv) {
				throw new IllegalArgumentException(
					"Client Data Verify failed because User Verification is required for multi-device passkeys "
					+ "but the UV flag is not set.");
			}

			verifyAuthenticatorFlags(pkc.getAuthenticatorData(), bo);
		}
	}

	/**
	 * Returns true only for a create ceremony whose stored options parse as JSON with mediation
	 * equal to conditional, ignoring case. JsonParseException from unparsable options propagates
	 * to verifyClientData.
	 */
	private static boolean isConditionalCreate(@NotNull ClientData pkc, @NotNull FidoCredential bo)
			throws JsonParseException {
		Objects.requireNonNull(pkc, "pkc");
		Objects.requireNonNull(bo, "bo");
		if (pkc.getType().equalsIgnoreCase("webauthn.create") && bo.getLastSentOptions() != null) {
			String jsonStr = new String(bo.getLastSentOptions(), StandardCharsets.UTF_8);
			JsonObject json = JsonParser.parse(jsonStr);
			return json.has("mediation") && "conditional".equalsIgnoreCase(json.getString("mediation"));
		}
		return false;
	}

	/**
	 * Validates authenticator flag consistency and detects credential cloning.
	 *
	 * <ul>
	 *   <li>BE=0 and BS=1 must never occur.</li>
	 *   <li>BE flag must not change for an existing credential.</li>
	 *   <li>For non-backup-eligible credentials, sign-counter must strictly increase (clone detection).</li>
	 * </ul>
	 */
	private static void verifyAuthenticatorFlags(AuthenticatorData authData, FidoCredential bo) {
		boolean currentBackupEligible = authData.isBackupEligible();
		boolean currentBackupState = authData.isBackupState();

		// Invalid flag combination: BE=0 with BS=1
		if (!currentBackupEligible && currentBackupState) {
			throw new IllegalArgumentException(
				"Client Data Verify failed because the AuthenticatorData has the illegal flag combination BE=0 and BS=1.");
		}

		// 1. BE Flag must never change
		Boolean storedBE = bo.getBackupEligible();
		// storedBE is unboxed by the comparison, so the Boolean values are compared, not their
		// references. A null stored value means the credential has not been seen in an assertion
		// yet.
		if (storedBE != null && storedBE != currentBackupEligible) {
			throw new IllegalArgumentException("Client Data Verify failed because the Backup Eligibility flag " +
					"changed from " + storedBE + " to " + currentBackupEligible + ". The credential may have been tampered with.");
		}

		// Initialize BE flag if it's the first use
		if (storedBE == null) {
			// Only the in-memory credential is updated here. Later checks in this method can still
			// throw after this line has run.
			bo.setBackupEligible(currentBackupEligible);
		}

		// 2. BS Flag changes are accepted but logged.
		Boolean storedBS = bo.getBackupState();
		// A change in backup state never rejects, and the stored backup state is not updated here.
		if (storedBS != null && storedBS != currentBackupState) {
			Logger.warn("FIDO credential " + bo.getCredentialId() + " backup state changed from " + storedBS + " to " + currentBackupState +
					". This is a legitimate user action (enabling or disabling backup) but the trust profile of the credential has shifted.");
		}

		// 3. Sign-Counter Clone Detection
		// If the key is device bound (BE=0), the sign-counter must strictly increase.
		if (currentBackupEligible) {
			return; // Skip clone detection for multi-device (backup eligible) credentials
		}

		// Without a stored counter there is nothing to compare against, so the first assertion
		// always passes this step.
		if (bo.getSignCount() == null) {
			return; // Skip if there is no previous counter
		}

		long lastKnownCounter = bo.getSignCount();
		long currentCounter = authData.getSignCount();

		// If current and last are both 0, the strict check is skipped.
		if (lastKnownCounter == 0 && currentCounter == 0) {
			return;
		}

		// With a stored 5, a current 5 throws and a current 6 passes. A stored 3 with a current 0
		// also throws. The stored counter is not advanced here.
		if (lastKnownCounter >= currentCounter) {
			throw new IllegalArgumentException("Client Data Verify failed because the last known signature count was " + lastKnownCounter +
					" and the current signature count is " + currentCounter + " but it should have increased. So this could be a cloned authenticator device.");
		}
	}
}
