package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A private key with its certificate chain (end-entity certificate first): generated on the server,
 * or read from a PKCS#12 file.
 */
public class CertRequestData {

	@Nullable
	private final PrivateKey privateKey;
	@NotNull
	private final Certificate2[] certificates;

	public CertRequestData(@Nullable PrivateKey privateKey, @NotNull Certificate2... certificates) {
		this.privateKey = privateKey;
		this.certificates = certificates;
	}

	/** Reads the first key entry of the PKCS#12 file and its certificate chain. */
	public CertRequestData(@NotNull InputStream pkcs12, @Nullable String password) throws IOException, ParseException {
		char[] pass = password == null ? new char[0] : password.toCharArray();
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(pkcs12, pass);
			String alias = null;
			for (String a : Collections.list(ks.aliases())) {
				if (ks.isKeyEntry(a)) {
					alias = a;
					break;
				}
			}
			if (alias == null) {
				throw new IOException("The PKCS#12 file holds no private key.");
			}
			Certificate[] chain = ks.getCertificateChain(alias);
			this.privateKey = (PrivateKey) ks.getKey(alias, pass);
			this.certificates = new Certificate2[chain == null ? 0 : chain.length];
			for (int i = 0; i < certificates.length; i++) {
				certificates[i] = new Certificate2(chain[i].getEncoded());
			}
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot read the PKCS#12 file: " + e.getMessage(), e);
		}
	}

	@Nullable
	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/** @return the certificate chain, end-entity certificate first */
	@NotNull
	public Certificate2[] getCertificates() {
		return certificates;
	}

	/** @return the key and its chain as a PKCS#12 file under the alias, protected by the password */
	@NotNull
	public byte[] toPkcs12(@NotNull String alias, @NotNull String password) throws IOException {
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			Certificate[] chain = new Certificate[certificates.length];
			for (int i = 0; i < chain.length; i++) {
				chain[i] = factory.generateCertificate(new ByteArrayInputStream(certificates[i].getEncoded()));
			}
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry(alias, privateKey, password.toCharArray(), chain);
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			ks.store(out, password.toCharArray());
			return out.toByteArray();
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot write the PKCS#12 file: " + e.getMessage(), e);
		}
	}
}
