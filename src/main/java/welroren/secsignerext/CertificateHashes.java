package welroren.secsignerext;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserCertificate;

/**
 * The hash that identifies a user certificate: its row id and the key of its organisation links.
 */
public final class CertificateHashes {

	private CertificateHashes() {
	}

	/** @return the first 63 bits of the SHA-256 of the certificate's DER encoding, as a positive number */
	@NotNull
	public static Long calculate(@NotNull UserCertificate certificate) throws ServiceException {
		if (certificate.getCertificate() == null) {
			throw new ServiceException("Cannot hash a user certificate without its encoding.");
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getCertificate());
			return Long.valueOf(ByteBuffer.wrap(digest).getLong() & Long.MAX_VALUE);
		} catch (NoSuchAlgorithmException e) {
			throw new ServiceException("SHA-256 is not available: " + e.getMessage(), e);
		}
	}
}
