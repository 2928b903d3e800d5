package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ca.certmanage.bo.CertProfile;

/**
 * Checks a generated key and its certificate before it is stored as a soft sign unit.
 */
public class CertificateService {

	/**
	 * @param profile  the certificate profile the key was made for
	 * @param existing the certificate the key is to replace, or null
	 * @return [0] whether a new certificate is stored (there is none to replace, or the key's
	 *         certificate is another one), [1] whether the key's certificate is a CA certificate
	 * @throws ServiceException if the key has no certificate
	 */
	@NotNull
	public boolean[] check(@NotNull CertProfile profile, @Nullable Certificate2 existing, @NotNull CertificateResult key)
			throws ServiceException, IOException, ParseException {
		if (key.getCertificate().length == 0) {
			throw new ServiceException("The key generated with the certificate profile " + profile.getId() + " has no certificate.");
		}
		Certificate2 certificate = new Certificate2(key.getCertificate());
		boolean createNewCert = existing == null || !Arrays.equals(existing.getEncoded(), key.getCertificate());
		return new boolean[] { createNewCert, certificate.getPathLengthConstraint() >= 0 };
	}
}
