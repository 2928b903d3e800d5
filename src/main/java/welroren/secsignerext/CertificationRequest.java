package welroren.secsignerext;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A PKCS#10 certification request (RFC 2986): subject, public key, requested extensions and other
 * attributes, and its self-signature.
 */
public class CertificationRequest {

	private final JcaPKCS10CertificationRequest request;
	private final DistinguishedName subject;
	private final List<CertificateExtension> extensions = new ArrayList<>();
	private final List<CsrAttribute> csrAttributes = new ArrayList<>();

	/** @param der the DER encoding of the request */
	public CertificationRequest(@NotNull byte[] der) throws ParseException {
		try {
			request = new JcaPKCS10CertificationRequest(new PKCS10CertificationRequest(der));
			subject = new DistinguishedName((ASN1Sequence) AsnReader.read(request.getSubject().getEncoded()));
			for (Attribute attribute : request.getAttributes()) {
				if (PKCSObjectIdentifiers.pkcs_9_at_extensionRequest.equals(attribute.getAttrType())) {
					Extensions exts = Extensions.getInstance(attribute.getAttrValues().getObjectAt(0));
					for (org.bouncycastle.asn1.ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
						extensions.add(CertificateExtension.parse((ASN1Sequence) AsnReader.read(exts.getExtension(oid).getEncoded())));
					}
				} else {
					csrAttributes.add(new CsrAttribute(ObjectIdentifier.of(attribute.getAttrType().getId()), attribute.getAttrValues().getEncoded()));
				}
			}
		} catch (IOException | ClassCastException | IllegalArgumentException e) {
			throw new ParseException("Not a PKCS#10 certification request: " + e.getMessage(), 0);
		}
	}

	/** @return true if the request is signed with the key it carries */
	public boolean isSignatureValid() {
		try {
			return request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getPublicKey()));
		} catch (Exception e) {
			Logger.warn("Can't verify the signature of a certification request: " + e.getMessage());
			return false;
		}
	}

	public DistinguishedName getSubject() {
		return subject;
	}

	/** @return the subject in RFC 4514 form */
	public String getSubjectDn() {
		return request.getSubject().toString();
	}

	/** @return the public key, or null if it is of an unknown kind */
	@Nullable
	public PublicKey getPublicKey() {
		try {
			return request.getPublicKey();
		} catch (GeneralSecurityException e) {
			Logger.warn("Unsupported public key in a certification request: " + e.getMessage());
			return null;
		}
	}

	/** @return the key size in bits: the RSA modulus length or the EC field size; 0 if unknown */
	public int getKeySize() {
		PublicKey key = getPublicKey();
		if (key instanceof RSAPublicKey) {
			return ((RSAPublicKey) key).getModulus().bitLength();
		}
		if (key instanceof ECPublicKey) {
			return ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize();
		}
		return 0;
	}

	/** @return the named curve of an EC key, or null for other keys */
	@Nullable
	public EcCurve getEcParams() {
		org.bouncycastle.asn1.ASN1Encodable params = request.getSubjectPublicKeyInfo().getAlgorithm().getParameters();
		return params instanceof org.bouncycastle.asn1.ASN1ObjectIdentifier ? new EcCurve(params.toString()) : null;
	}

	/** @return the requested key usage bits, or null if the request names none */
	@Nullable
	public ASN1BitString getKeyUsage() {
		Extensions exts = requestedExtensions();
		KeyUsage usage = exts == null ? null : KeyUsage.fromExtensions(exts);
		return usage == null ? null : new ASN1BitString((byte) usage.getPadBits(), usage.getBytes());
	}

	/** @return the requested subject alternative names, or null */
	@Nullable
	public CertificateAttributes getSubjectAltName() {
		Extensions exts = requestedExtensions();
		Extension san = exts == null ? null : exts.getExtension(Extension.subjectAlternativeName);
		if (san == null) {
			return null;
		}
		try {
			return new CertificateAttributes(ObjectIdentifier.of(ObjectIdentifier.SUBJECT_ALT_NAME), san.isCritical(), AsnReader.read(san.getExtnValue().getOctets()));
		} catch (ParseException | ClassCastException e) {
			Logger.warn("Unreadable subject alternative names in a certification request: " + e.getMessage());
			return null;
		}
	}

	/** @return the requested extended key usages, or null */
	@Nullable
	public ExtendedKeyUsageExtension getExtKeyUsage() {
		CertificateExtension ext = findExtension(Extension.extendedKeyUsage.getId());
		return ext instanceof ExtendedKeyUsageExtension ? (ExtendedKeyUsageExtension) ext : null;
	}

	/** @return the name of the hash of the signature algorithm, e.g. "SHA256" */
	public String getHashAlgName() {
		String name = new DefaultAlgorithmNameFinder().getAlgorithmName(request.getSignatureAlgorithm());
		int with = name.toUpperCase().indexOf("WITH");
		return with > 0 ? name.substring(0, with) : name;
	}

	/** @return the extensions of the extension request */
	public List<CertificateExtension> getExtensions() {
		return extensions;
	}

	/** @return the attributes other than the extension request */
	public List<CsrAttribute> getCsrAttributes() {
		return csrAttributes;
	}

	public byte[] getEncoded() throws IOException {
		return request.getEncoded();
	}

	@Nullable
	private CertificateExtension findExtension(String oid) {
		for (CertificateExtension ext : extensions) {
			if (oid.equals(ext.getOid().getOidString())) {
				return ext;
			}
		}
		return null;
	}

	@Nullable
	private Extensions requestedExtensions() {
		for (Attribute attribute : request.getAttributes()) {
			if (PKCSObjectIdentifiers.pkcs_9_at_extensionRequest.equals(attribute.getAttrType())) {
				return Extensions.getInstance(attribute.getAttrValues().getObjectAt(0));
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "CertificationRequest [subject=" + getSubjectDn() + ", key=" + (getPublicKey() == null ? "?" : getPublicKey().getAlgorithm() + " " + getKeySize())
				+ ", signature=" + new DefaultAlgorithmNameFinder().getAlgorithmName(request.getSignatureAlgorithm()) + "]";
	}
}
