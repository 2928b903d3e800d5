package welroren.secsignerext;

import java.io.StringReader;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Verifies the XML signatures (ds:Signature) inside an XML tree with the JDK's XML signature API
 * and names the elements of the tree each signature covers. Elements are referenced by their "ID"
 * attribute, which must be unique in the tree.
 */
public class XmlSignatureValidator {

	private final XmlElement root;
	private final Map<String, XmlElement> elementsById = new HashMap<>();
	private final List<Element> signatures = new ArrayList<>();
	private final Map<Integer, Certificate2> signerCertificates = new HashMap<>();
	private final Map<Integer, List<XmlBranchNode>> signedElements = new HashMap<>();

	public XmlSignatureValidator(XmlElement root) throws ParseException {
		this.root = root;
		collectIds(root);
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(root.toXmlString())));
		} catch (Exception e) {
			throw new ParseException("Can't read the XML for signature verification: " + e.getMessage(), 0);
		}
		markIds(doc.getDocumentElement());
		org.w3c.dom.NodeList found = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		for (int i = 0; i < found.getLength(); i++) {
			Element sig = (Element) found.item(i);
			if (sig.getElementsByTagNameNS(XMLSignature.XMLNS, "SignedInfo").getLength() > 0) {
				signatures.add(sig);
			}
		}
	}

	private void collectIds(XmlElement element) throws ParseException {
		String id = element.getAttributeValue("ID");
		if (id != null && elementsById.put(id, element) != null) {
			throw new ParseException("The XML holds the ID \"" + id + "\" more than once", 0);
		}
		for (XmlNode child : element.getChildren()) {
			if (child instanceof XmlElement) {
				collectIds((XmlElement) child);
			}
		}
	}

	private static void markIds(Element element) {
		if (element.hasAttributeNS(null, "ID")) {
			element.setIdAttributeNS(null, "ID", true);
		}
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				markIds((Element) n);
			}
		}
	}

	/** The number of Signature elements that hold a SignedInfo. */
	public int countSignatures() {
		return signatures.size();
	}

	/**
	 * Verifies signature index with the certificate given in its KeyInfo.
	 *
	 * @param signer the expected signer certificate, or null for any
	 * @param validator checks the signer's chain when deeper is set
	 * @param ignoreSuspension passed on to the chain validation
	 * @param messages texts of the chain validation are added here; may be null
	 * @return true if the signature and all its references verify (and the signer and chain fit)
	 */
	public boolean verify(int index, @Nullable Certificate2 signer, @Nullable CertificateChainValidator validator,
			boolean deeper, boolean ignoreSuspension, @Nullable List<String> messages) throws ParseException, FidoProtocolException {
		X509Certificate[] keyCert = new X509Certificate[1];
		KeySelector selector = new KeySelector() {
			@Override
			public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
				if (keyInfo != null) {
					for (Object data : keyInfo.getContent()) {
						if (data instanceof X509Data) {
							for (Object c : ((X509Data) data).getContent()) {
								if (c instanceof X509Certificate) {
									keyCert[0] = (X509Certificate) c;
									Key key = keyCert[0].getPublicKey();
									return () -> key;
								}
							}
						}
					}
				}
				throw new KeySelectorException("The signature's KeyInfo holds no X.509 certificate");
			}
		};
		boolean ok;
		XMLSignature signature;
		try {
			DOMValidateContext context = new DOMValidateContext(selector, signatures.get(index));
			signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
			ok = signature.validate(context);
			if (keyCert[0] != null) {
				signerCertificates.put(index, new Certificate2(keyCert[0].getEncoded()));
			}
		} catch (Exception e) {
			throw new FidoProtocolException("XML signature " + index + " can't be verified: " + e.getMessage());
		}
		Certificate2 cert = signerCertificates.get(index);
		ok = ok && cert != null && (signer == null || signer.equals(cert));
		if (ok && deeper && validator != null) {
			ok = validator.validateChain(cert, new Date(), messages, null, ignoreSuspension, false, false, false) == 1;
		}
		if (ok) {
			List<XmlBranchNode> covered = new ArrayList<>();
			for (Object r : signature.getSignedInfo().getReferences()) {
				String uri = ((Reference) r).getURI();
				XmlElement target = uri == null || uri.isEmpty() ? root
						: uri.startsWith("#") ? elementsById.get(uri.substring(1)) : null;
				if (target != null) {
					covered.add(target);
				}
			}
			signedElements.put(index, covered);
		}
		return ok;
	}

	/** The certificate from the KeyInfo of signature index, once verify has read it. */
	@Nullable
	public Certificate2 getSignerCertificate(int index) {
		return signerCertificates.get(index);
	}

	/** The elements covered by signature index, once it verified. */
	public List<XmlBranchNode> getSignedElements(int index) {
		return signedElements.getOrDefault(index, new ArrayList<>());
	}
}
