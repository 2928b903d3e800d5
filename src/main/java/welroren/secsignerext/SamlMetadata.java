package welroren.secsignerext;

import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The SAML 2.0 metadata of an identity provider (an EntityDescriptor with an IDPSSODescriptor): its
 * signing and encryption certificates and its single sign-on address. It stays valid until its
 * validUntil, for its cacheDuration, and at most one day after it was read.
 */
public class SamlMetadata {

	private static final Duration MAX_AGE = Duration.ofDays(1);

	private final List<Certificate2> signingCerts = new ArrayList<>();
	private final List<Certificate2> encryptionCerts = new ArrayList<>();
	@Nullable
	private String ssoServer;
	private Instant validUntil;

	/**
	 * @param metadataXml the EntityDescriptor
	 * @param metadataSigner if given, the metadata must carry a valid signature of this certificate
	 */
	public SamlMetadata(String metadataXml, @Nullable Certificate2 metadataSigner) throws ParseException, FidoProtocolException {
		XmlElement root = XmlParser.parseText(metadataXml, null, null, false);
		if (metadataSigner != null) {
			XmlSignatureValidator validator = new XmlSignatureValidator(root);
			if (validator.countSignatures() == 0 || !validator.verify(0, metadataSigner, null, false, false, null)
					|| !validator.getSignedElements(0).contains(root)) {
				throw new ParseException("The SAML metadata is not signed by the expected signer", 0);
			}
		}
		validUntil = Instant.now().plus(MAX_AGE);
		String until = root.getAttributeValue("validUntil");
		if (until != null && Instant.parse(until).isBefore(validUntil)) {
			validUntil = Instant.parse(until);
		}
		String cacheDuration = root.getAttributeValue("cacheDuration");
		if (cacheDuration != null && Instant.now().plus(Duration.parse(cacheDuration)).isBefore(validUntil)) {
			validUntil = Instant.now().plus(Duration.parse(cacheDuration));
		}
		XmlElement idp = root.getChild("IDPSSODescriptor");
		if (idp == null) {
			throw new ParseException("The SAML metadata has no IDPSSODescriptor", 0);
		}
		XmlElement[] keys = idp.getChildrenByName("KeyDescriptor");
		for (XmlElement key : keys == null ? new XmlElement[0] : keys) {
			String use = key.getAttributeValue("use");
			XmlElement x509 = key.getChild("KeyInfo") == null ? null : key.getChild("KeyInfo").getChild("X509Data");
			XmlElement[] certs = x509 == null ? null : x509.getChildrenByName("X509Certificate");
			for (XmlElement c : certs == null ? new XmlElement[0] : certs) {
				Certificate2 cert = new Certificate2(Base64Codec.decode(c.getTextContent().replaceAll("\\s", "")));
				if (use == null || use.equals("signing")) {
					signingCerts.add(cert);
				}
				if (use == null || use.equals("encryption")) {
					encryptionCerts.add(cert);
				}
			}
		}
		XmlElement[] sso = idp.getChildrenByName("SingleSignOnService");
		if (sso != null) {
			ssoServer = sso[0].getAttributeValue("Location");
		}
	}

	/** False once the metadata must be read again. */
	public boolean isValid() {
		return Instant.now().isBefore(validUntil);
	}

	public List<Certificate2> getSigningCerts() {
		return signingCerts;
	}

	public List<Certificate2> getEncryptionCerts() {
		return encryptionCerts;
	}

	/** The address of the IdP's single sign-on service. */
	@Nullable
	public String getSsoServer() {
		return ssoServer;
	}
}
