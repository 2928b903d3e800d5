package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Re-encrypts the PKCS#12 file of a soft key under a new password. The old password is given in
 * plain text or encrypted with the {@link MasterPassword}. Keys in an HSM can't be re-encrypted.
 */
public class SoftKeyEncryptor {

	private final byte[] pkcs12;
	private final String encryptedPassphrase;
	private final String passphrase;
	private final boolean generateDummyPinIfNull;

	/**
	 * @param hsmKeyAlias            the HSM key alias, null for a soft key
	 * @param hsmKeySpec             the HSM key spec, null for a soft key
	 * @param pkcs12                 the PKCS#12 file
	 * @param pem                    a PEM key and chain instead of the PKCS#12 file; not supported, must be null
	 * @param encryptedPassphrase    the old password encrypted with the master password, or null
	 * @param passphrase             the old password in plain text, used when no encrypted one is given
	 * @param newEncryptedPin        not used: the new password is given to encryptWithPassword
	 * @param generateDummyPinIfNull whether a missing old password counts as the empty password
	 */
	public SoftKeyEncryptor(@Nullable String hsmKeyAlias, @Nullable String hsmKeySpec, @Nullable byte[] pkcs12, @Nullable byte[] pem,
			@Nullable String encryptedPassphrase, @Nullable String passphrase, @Nullable String newEncryptedPin, boolean generateDummyPinIfNull)
			throws ServiceException {
		if (hsmKeyAlias != null || hsmKeySpec != null) {
			throw new ServiceException("The password of an HSM key can't be changed.");
		}
		if (pkcs12 == null || pem != null) {
			throw new ServiceException("A soft key can only be re-encrypted from its PKCS#12 file.");
		}
		this.pkcs12 = pkcs12;
		this.encryptedPassphrase = encryptedPassphrase;
		this.passphrase = passphrase;
		this.generateDummyPinIfNull = generateDummyPinIfNull;
	}

	/**
	 * @param newPassword the new password in plain text
	 * @param withChain   whether the PEM certificate chain is returned too
	 * @return 0: the re-encrypted PKCS#12 file, 1: the PEM certificate chain (or null)
	 */
	@NotNull
	public byte[][] encryptWithPassword(@NotNull String newPassword, boolean withChain) throws Exception {
		String oldPassword = encryptedPassphrase != null ? MasterPassword.decrypt(encryptedPassphrase) : passphrase;
		if (oldPassword == null) {
			if (!generateDummyPinIfNull) {
				throw new ServiceException("The password of the soft key is missing.");
			}
			oldPassword = "";
		}
		KeyStore in = KeyStore.getInstance("PKCS12");
		in.load(new ByteArrayInputStream(pkcs12), oldPassword.toCharArray());
		KeyStore out = KeyStore.getInstance("PKCS12");
		out.load(null, null);
		StringBuilder pem = new StringBuilder();
		for (String alias : Collections.list(in.aliases())) {
			if (in.isKeyEntry(alias)) {
				Key key = in.getKey(alias, oldPassword.toCharArray());
				Certificate[] chain = in.getCertificateChain(alias);
				out.setKeyEntry(alias, key, newPassword.toCharArray(), chain);
				for (Certificate cert : chain == null ? new Certificate[0] : chain) {
					pem.append(PemCodec.encodeCertificate(cert.getEncoded()));
				}
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out.store(bytes, newPassword.toCharArray());
		return new byte[][] { bytes.toByteArray(), withChain ? pem.toString().getBytes(StandardCharsets.US_ASCII) : null };
	}
}
