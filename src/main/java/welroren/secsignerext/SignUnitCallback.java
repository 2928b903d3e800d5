package welroren.secsignerext;

import java.security.GeneralSecurityException;
import java.security.interfaces.ECPublicKey;

import org.jetbrains.annotations.NotNull;

/**
 * Authenticates a client with the key of a sign unit, e.g. the system token that signs the
 * requests to a D-Trust CSM.
 */
public class SignUnitCallback implements ClientAuthenticator {

	@NotNull
	private final SigningUnit signUnit;

	public SignUnitCallback(@NotNull SigningUnit signUnit) {
		this.signUnit = signUnit;
	}

	@Override
	public Certificate2[] getCertificateChain() throws ServiceException {
		return signUnit.getCertificates();
	}

	/** Signs with the sign unit, keeping its state (PIN verification) for later signatures. */
	@Override
	public byte[] sign(byte[] data, byte[] digestInfo, Digest digest, boolean withDigestInfo, boolean pss) throws ServiceException {
		return signUnit.sign(data, withDigestInfo ? digestInfo : data, digest, pss, true, null, false);
	}

	@Override
	public boolean hasEllipticCurveKey() throws ServiceException {
		try {
			return signUnit.getCertificate().getPublicKey() instanceof ECPublicKey;
		} catch (GeneralSecurityException e) {
			throw new ServiceException("Cannot read the key of the sign unit " + signUnit.getName() + ": " + e.getMessage(), e);
		}
	}
}
