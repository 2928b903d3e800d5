package welroren.xml.dsig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welroren.secsignerext.Certificate2;
import welroren.secsignerext.Digest;
import welroren.secsignerext.XmlElement;
import welroren.secsignerext.XmlParser;

/**
 * An enveloped XML signature (XMLDSig, RSA) over a document of the project's XML tree, made with
 * the JDK's javax.xml.crypto.dsig in two steps for a remote signer: the signature node is placed
 * in the tree, serialize(true) gives the hash of the canonical (exclusive C14N) SignedInfo that the
 * signer signs, and attachSignature puts the signature value and the signer certificate into the
 * signature node. The same document, IDs and references always give the same hash. Without an
 * explicit reference the signature has one reference to the whole document ("") with the
 * enveloped-signature transform. The signing date, the extra parameters and the namespace and
 * comment flags are taken for the callers' form only: the JDK writes the namespace declarations
 * and the signature carries no comments.
 */
public class DsigSignature {

	/** Throwaway keys the JDK signs with to build the SignedInfo; their signature value is replaced. */
	private static KeyPair placeholderKeys;

	private final String namespacePrefix;
	private final String signatureId;
	private final String referenceId;
	private final Digest digest;
	private final boolean enveloped;
	private final List<DsigReference> references = new ArrayList<>();
	private XmlElement signatureNode;

	/**
	 * @param namespacePrefix the prefix of the signature's elements, "ds" if blank
	 * @param keyAlgorithm the key type of the signer; the signature method is always RSA
	 */
	public DsigSignature(@Nullable String namespacePrefix, @Nullable String signatureId, @Nullable String referenceId, @NotNull Digest digest,
			boolean enveloped, String keyAlgorithm, Date signingDate, @Nullable Map<String, Queue<String>> parameters,
			boolean addNamespaceDefinitions, boolean addXmlComments) {
		this.namespacePrefix = namespacePrefix == null || namespacePrefix.isEmpty() ? "ds" : namespacePrefix;
		this.signatureId = signatureId;
		this.referenceId = referenceId;
		this.digest = digest;
		this.enveloped = enveloped;
		signatureNode = new XmlElement(this.namespacePrefix, "Signature");
		signatureNode.setNamespace(this.namespacePrefix, XMLSignature.XMLNS);
		if (signatureId != null) {
			signatureNode.setAttribute("Id", signatureId);
		}
	}

	/** @return an ID made of the prefix and the time of the date, e.g. "ref-id-1700000000000" */
	@NotNull
	public static String generateId(@NotNull String prefix, @NotNull Date date) {
		return prefix + "-" + date.getTime();
	}

	/** @return the signature element, to be placed in the document before serialize */
	@NotNull
	public XmlElement getSignatureNode() {
		return signatureNode;
	}

	@NotNull
	public Digest getDigest() {
		return digest;
	}

	/** Adds a reference; a signature with references has no default reference. A blank type is left out. */
	public void addReference(String uri, String refId, @Nullable String type, @NotNull Digest refDigest, @Nullable DsigReference.Transform transform,
			@Nullable XPathTransformFilter[] filters) {
		references.add(new DsigReference(uri, refId, type, refDigest, transform, filters));
	}

	/**
	 * @param hashed whether the hash of the canonical SignedInfo is returned instead of the SignedInfo itself
	 * @return what the signer signs
	 */
	public byte[] serialize(boolean hashed) throws ParseException, GeneralSecurityException, IOException {
		byte[] signedInfo;
		try (InputStream in = sign(null, null).getSignedInfo().getCanonicalizedData()) {
			signedInfo = in.readAllBytes();
		}
		if (!hashed) {
			return signedInfo;
		}
		Digest hasher = digest.newInstance();
		hasher.update(signedInfo);
		return hasher.digest();
	}

	/**
	 * Completes the signature node in the document: the SignedInfo, the given signature value and
	 * a KeyInfo with the signer certificate and the further certificates.
	 */
	public void attachSignature(@NotNull byte[] signatureValue, @NotNull Certificate2 signerCertificate, @Nullable Certificate2[] furtherCertificates)
			throws ParseException, GeneralSecurityException, IOException {
		List<X509Certificate> certificates = new ArrayList<>();
		certificates.add(signerCertificate.toX509());
		if (furtherCertificates != null) {
			for (Certificate2 certificate : furtherCertificates) {
				certificates.add(certificate.toX509());
			}
		}
		Element[] signed = new Element[1];
		sign(certificates, signed);
		Element signature = signed[0];
		Element value = (Element) signature.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
		value.setTextContent(Base64.getEncoder().encodeToString(signatureValue));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(signature), new StreamResult(out));
		} catch (Exception ex) {
			throw new IOException("Cannot write XML signature: " + ex.getMessage(), ex);
		}
		XmlElement completed = XmlParser.parseUtf8(out.toByteArray());
		XmlElement parent = (XmlElement) signatureNode.getParent();
		int index = parent.getChildren().indexOf(signatureNode);
		parent.removeChild(signatureNode);
		parent.addChild(Integer.valueOf(index), completed);
		signatureNode = completed;
	}

	/**
	 * Signs a DOM copy of the document with the placeholder keys, the signature standing where the
	 * signature node is; the DOM signature element is put into signatureElement[0] if given.
	 */
	private XMLSignature sign(@Nullable List<X509Certificate> certificates, Element[] signatureElement) throws ParseException, GeneralSecurityException {
		if (!(signatureNode.getParent() instanceof XmlElement)) {
			throw new IllegalStateException("The signature node is not placed in a document.");
		}
		Document doc = XmlNodeSelector.toDom(XmlNodeSelector.root(signatureNode));
		Element placeholder = XmlNodeSelector.find(doc, signatureNode);
		Node parent = placeholder.getParentNode();
		Node next = placeholder.getNextSibling();
		parent.removeChild(placeholder);

		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		List<Reference> refs = new ArrayList<>();
		if (references.isEmpty()) {
			refs.add(factory.newReference("", factory.newDigestMethod(digestUri(digest), null),
					enveloped ? Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)) : null, null, referenceId));
		}
		for (DsigReference reference : references) {
			List<Transform> transforms = new ArrayList<>();
			if (reference.transform == DsigReference.Transform.ENVELOPED_SIG) {
				transforms.add(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
			}
			if (reference.filters != null && reference.filters.length > 0) {
				List<XPathType> xpaths = new ArrayList<>();
				for (XPathTransformFilter filter : reference.filters) {
					XPathType.Filter[] methods = { XPathType.Filter.INTERSECT, XPathType.Filter.SUBTRACT, XPathType.Filter.UNION };
					xpaths.add(new XPathType(filter.getXPathExpression(), methods[filter.getTransformMethod()]));
				}
				transforms.add(factory.newTransform(Transform.XPATH2, new XPathFilter2ParameterSpec(xpaths)));
			}
			refs.add(factory.newReference(reference.uri, factory.newDigestMethod(digestUri(reference.digest), null), transforms,
					reference.type == null || reference.type.isEmpty() ? null : reference.type, reference.id));
		}
		SignedInfo signedInfo = factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod(signatureUri(digest), null), refs);
		KeyInfo keyInfo = null;
		if (certificates != null) {
			KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
			keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newX509Data(certificates)));
		}
		XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo, null, signatureId, null);
		DOMSignContext context = next == null ? new DOMSignContext(placeholderKeys().getPrivate(), parent)
				: new DOMSignContext(placeholderKeys().getPrivate(), parent, next);
		context.setDefaultNamespacePrefix(namespacePrefix);
		try {
			signature.sign(context);
		} catch (MarshalException | XMLSignatureException ex) {
			throw new GeneralSecurityException("Cannot create XML signature: " + ex.getMessage(), ex);
		}
		if (signatureElement != null) {
			signatureElement[0] = (Element) (next == null ? parent.getLastChild() : next.getPreviousSibling());
		}
		return signature;
	}

	private static String digestUri(Digest digest) {
		switch (digest.getAlgorithmName()) {
			case "SHA-1":
				return DigestMethod.SHA1;
			case "SHA-384":
				return DigestMethod.SHA384;
			case "SHA-512":
				return DigestMethod.SHA512;
			default:
				return DigestMethod.SHA256;
		}
	}

	private static String signatureUri(Digest digest) {
		switch (digest.getAlgorithmName()) {
			case "SHA-1":
				return SignatureMethod.RSA_SHA1;
			case "SHA-384":
				return SignatureMethod.RSA_SHA384;
			case "SHA-512":
				return SignatureMethod.RSA_SHA512;
			default:
				return SignatureMethod.RSA_SHA256;
		}
	}

	private static synchronized KeyPair placeholderKeys() throws GeneralSecurityException {
		if (placeholderKeys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			placeholderKeys = generator.generateKeyPair();
		}
		return placeholderKeys;
	}
}
