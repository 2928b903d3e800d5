package welroren.secsignerext;

import java.io.IOException;
import java.security.PrivateKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A soft key made on the server: the key and its certificate chain as a PKCS#12 file under the
 * key's name, with the random password that protects it, and the end-entity certificate.
 */
public class CertificateResult {

	@Nullable
	private final PrivateKey privateKey;
	@NotNull
	private final String password;
	@NotNull
	private final byte[] pkcs12;
	@NotNull
	private final byte[] certificate;
	@NotNull
	private final String keyName;

	public CertificateResult(@NotNull CertRequestData data, @NotNull String keyName) throws IOException {
		this(data, keyName, null);
	}

	/**
	 * @param password the password of the PKCS#12 file, null for a random one; without a private
	 *                 key (a certificate for a request) there is no PKCS#12 file and it is empty
	 */
	public CertificateResult(@NotNull CertRequestData data, @NotNull String keyName, @Nullable String password) throws IOException {
		this.privateKey = data.getPrivateKey();
		this.password = privateKey == null ? "" : password != null ? password : Base64Codec.encodeBase64Url(RequestContext.getSecureRandom().randomBytes(12));
		this.pkcs12 = privateKey == null ? new byte[0] : data.toPkcs12(keyName, this.password);
		this.certificate = data.getCertificates()[0].getEncoded();
		this.keyName = keyName;
	}

	@Nullable
	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	@NotNull
	public String getPassword() {
		return password;
	}

	@NotNull
	public byte[] getPkcs12() {
		return pkcs12;
	}

	/** @return the DER encoding of the end-entity certificate */
	@NotNull
	public byte[] getCertificate() {
		return certificate;
	}

	/** @return the name of the key, its alias in the PKCS#12 file */
	@NotNull
	public String getKeyName() {
		return keyName;
	}
}
