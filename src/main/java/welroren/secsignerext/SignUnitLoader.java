package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.sql.Connection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.cryptolib.SoftKey;
import welroren.secpki.bo.SoftSignUnit;

/**
 * Opens the key of a soft sign unit stored in the database (its PKCS#12 file) as a signing unit.
 */
public class SignUnitLoader {

	/**
	 * @return the unit's key and certificate chain; close it after use
	 * @throws ServiceException if the unit has no PKCS#12 file, its key lies in an HSM, its
	 *             password is stored encrypted and the master password can't open it, or the
	 *             file cannot be read
	 */
	@NotNull
	public SigningUnit openSigningUnit(@NotNull SoftSignUnit unit, @NotNull Connection con) throws ServiceException {
		return new SoftKeySigningUnit(unit.getId(), unit.getUnitName(), loadSoftKey(unit));
	}

	/**
	 * @return the unit's private key and certificate chain from its PKCS#12 file
	 * @throws ServiceException as {@link #openSigningUnit}
	 */
	@NotNull
	public SoftKey loadSoftKey(@NotNull SoftSignUnit unit) throws ServiceException {
		if (unit.getHsmKeyAlias() != null || unit.getPkcs12() == null) {
			throw new ServiceException("The sign unit " + unit.getId() + " has no PKCS#12 key in the database.");
		}
		String keyPassword = openKeyPassword(unit);
		try {
			char[] password = keyPassword == null ? new char[0] : keyPassword.toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(unit.getPkcs12()), password);
			for (String alias : Collections.list(ks.aliases())) {
				if (ks.isKeyEntry(alias)) {
					java.security.cert.Certificate[] chain = ks.getCertificateChain(alias);
					Certificate2[] certs = new Certificate2[chain.length];
					for (int i = 0; i < chain.length; i++) {
						certs[i] = new Certificate2(chain[i].getEncoded());
					}
					return new SoftKey((PrivateKey) ks.getKey(alias, password), certs);
				}
			}
			throw new ServiceException("The PKCS#12 file of the sign unit " + unit.getId() + " holds no key.");
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException("Cannot open the key of the sign unit " + unit.getId() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the password of the unit's PKCS#12 file, decrypted with the master password when it
	 *         is stored encrypted
	 * @throws ServiceException if it is encrypted and no master password is entered or it is not
	 *             the one it was encrypted with
	 */
	@Nullable
	public static String openKeyPassword(@NotNull SoftSignUnit unit) throws ServiceException {
		if (!Boolean.TRUE.equals(unit.isEncrypted()) || unit.getKeyPassword() == null) {
			return unit.getKeyPassword();
		}
		try {
			return MasterPassword.decrypt(unit.getKeyPassword());
		} catch (GeneralSecurityException e) {
			throw new ServiceException("The key password of the sign unit " + unit.getId() + " cannot be opened with the master password: " + e.getMessage(), e);
		}
	}
}
