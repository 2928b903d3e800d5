/*
 * Puts an enveloped XML signature into an XML document held in a SignatureDataSet, using an opened
 * soft key. sign parses the document bytes, walks a slash path to the target element, builds
 * digest, signature and canonicalization methods from the data set's settings and the key's
 * algorithm, inserts the signature into the target and writes the result back behind a fixed
 * declaration. The key is the only state: close clears it, and after that any call that signs
 * fails, so signing several data sets needs noReset true on all but the last.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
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

import welroren.cryptolib.SoftKey;

/**
 * An opened soft sign unit (its private key and certificates) that puts enveloped XML signatures
 * into XML documents, as described by a {@link SignatureDataSet}.
 */
public class ActiveSignUnit {

	/** The declaration the signed XML starts with. */
	private static final byte[] XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Null once closed; sign checks it before using it.
	 */
	@Nullable
	private SoftKey key;

	public ActiveSignUnit(@NotNull SoftKey key) {
		this.key = key;
	}

	/**
	 * Signs the XML of the data set and stores the signed XML, after its XML declaration, in it; an
	 * unsigned data set gets its XML as it is after the declaration.
	 *
	 * @param pin not needed for soft keys, which have none
	 * @param noReset whether the key stays open for further signatures; else it is closed
	 * @param chain the certificates for the KeyInfo, or null for the unit's own
	 */
	public void sign(@NotNull SignatureDataSet data, @Nullable String pin, boolean noReset, @Nullable Certificate2[] chain) throws ServiceException {
		// Here the data set's "hash" bytes hold the document itself; an unsigned set gets them
		// back unchanged behind the declaration, and this early return neither uses nor closes the
		// key.
		if (!data.isSign()) {
			data.setSignedXml(ByteArrays.concat(XML_DECLARATION, data.getHash()));
			return;
		}
		if (key == null) {
			throw new ServiceException("The sign unit is closed.");
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// The parser refuses any document with a DOCTYPE and loads no external DTD.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(data.getHash()));
			Element target = findTarget(doc.getDocumentElement(), data.getXPath());
			// An empty URI signs the whole document, the enveloped transform leaving the signature
			// itself out. Reference type 1 with an id narrows it to "#id"; marking the target's ID
			// attribute as an id lets the signer resolve that fragment, which fails otherwise.
			String refUri = "";
			if (Integer.valueOf(1).equals(data.getReferenceType()) && data.getReferenceId() != null) {
				target.setIdAttribute("ID", true);
				refUri = "#" + data.getReferenceId();
			}
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
			// Code 1 is inclusive, 2 inclusive with comments, 3 exclusive with comments, any other
			// value exclusive; the same method serves as transform and for SignedInfo.
			String c14n = data.getCanonicalization() == 1 ? CanonicalizationMethod.INCLUSIVE
					: data.getCanonicalization() == 2 ? CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS
					: data.getCanonicalization() == 3 ? CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS : CanonicalizationMethod.EXCLUSIVE;
			// The name is upper-cased and stripped of hyphens, so "sha-384" becomes "SHA384"; null
			// or any name but SHA384 and SHA512 gives SHA-256.
			String hash = data.getSignatureAlgorithm() == null ? "SHA256" : data.getSignatureAlgorithm().toUpperCase().replace("-", "");
			String digestUri = "SHA512".equals(hash) ? DigestMethod.SHA512 : "SHA384".equals(hash) ? "http://www.w3.org/2001/04/xmldsig-more#sha384" : DigestMethod.SHA256;
			PrivateKey privateKey = key.getPrivateKey();
			// A key whose algorithm is "EC" gets ECDSA, every other key RSA, each with the same
			// hash as the digest.
			boolean ec = "EC".equals(privateKey.getAlgorithm());
			String sigUri = ec ? ("SHA512".equals(hash) ? SignatureMethod.ECDSA_SHA512 : "SHA384".equals(hash) ? SignatureMethod.ECDSA_SHA384 : SignatureMethod.ECDSA_SHA256)
					: ("SHA512".equals(hash) ? SignatureMethod.RSA_SHA512 : "SHA384".equals(hash) ? SignatureMethod.RSA_SHA384 : SignatureMethod.RSA_SHA256);
			List<Transform> transforms = List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
					fac.newTransform(c14n, (TransformParameterSpec) null));
			Reference ref = fac.newReference(refUri, fac.newDigestMethod(digestUri, null), transforms, null, null);
			SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(c14n, (C14NMethodParameterSpec) null),
					fac.newSignatureMethod(sigUri, null), Collections.singletonList(ref));
			List<X509Certificate> certs = new ArrayList<>();
			// An explicit chain replaces the key's own certificates in the KeyInfo, kept in the
			// given order.
			for (Certificate2 cert : chain != null ? chain : key.getCertificates()) {
				certs.add(cert.toX509());
			}
			KeyInfoFactory kif = fac.getKeyInfoFactory();
			// With appendToSignature and an element child in the target, the signature goes right
			// after that first child element; otherwise before the target's first child. Without a
			// following node it is appended at the end of the target.
			Node next = data.isAppendToSignature() && firstElement(target) != null ? firstElement(target).getNextSibling() : target.getFirstChild();
			DOMSignContext ctx = next == null ? new DOMSignContext(privateKey, target) : new DOMSignContext(privateKey, target, next);
			if (data.getNamespacePrefix() != null) {
				ctx.setDefaultNamespacePrefix(data.getNamespacePrefix());
			}
			fac.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newX509Data(certs)))).sign(ctx);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The declaration is written here and the transformer's own omitted, so the output
			// starts with exactly these bytes.
			out.write(XML_DECLARATION);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			data.setSignedXml(out.toByteArray());
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException("The XML could not be signed: " + e.getMessage(), e);
		} finally {
			// Runs on failure too, so a failed signature also closes the key unless noReset is
			// set.
			if (!noReset) {
				close();
			}
		}
	}

	/** Forgets the key. */
	public void close() {
		key = null;
	}

	/** The element named by the path of local names from the root (prefixes are ignored); the root without a path. */
	@NotNull
	private static Element findTarget(@NotNull Element root, @Nullable String path) throws ServiceException {
		if (path == null || path.isBlank()) {
			return root;
		}
		// A leading slash is dropped and the first step must name the root;
		// "/ns:Invoice/ns:Header" checks that the root is Invoice, then takes its first child
		// element named Header.
		String[] steps = path.replaceFirst("^/", "").split("/");
		Element current = root;
		if (!localName(steps[0]).equals(root.getLocalName())) {
			throw new ServiceException("The XML root is no " + steps[0] + ".");
		}
		for (int i = 1; i < steps.length; i++) {
			Element found = null;
			// Only direct children are searched, and the first match wins when siblings share a
			// name.
			for (Node n = current.getFirstChild(); n != null && found == null; n = n.getNextSibling()) {
				if (n instanceof Element && localName(steps[i]).equals(n.getLocalName())) {
					found = (Element) n;
				}
			}
			if (found == null) {
				throw new ServiceException("The XML has no element " + path + ".");
			}
			current = found;
		}
		return current;
	}

	@NotNull
	private static String localName(@NotNull String step) {
		// Without a colon indexOf gives -1, so the whole step is kept; "ns:Header" gives "Header".
		return step.substring(step.indexOf(':') + 1);
	}

	@Nullable
	private static Element firstElement(@NotNull Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}
}
