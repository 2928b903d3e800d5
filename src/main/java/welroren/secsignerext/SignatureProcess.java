package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A sign-me signature process, read from the signatureProcess node of a Create- or
 * GetSignatureProcess response: its ID and URL with the time the URL stays usable, the results of
 * its items and the signer certificates with their OCSP responses.
 */
public class SignatureProcess {

	private final String remoteId;
	private final String url;
	private final String urlValidUntil;
	private final String signerId;
	private final List<ItemProcessingResult> results = new ArrayList<>();
	private final List<CertificateV2> certificates = new ArrayList<>();

	/**
	 * @param node the signatureProcess node: signatureProcessId, signatureProcessURL,
	 *        usableEndTimestamp, signerIdentityId or signerUsername, the itemsAndTheirProcessingResults
	 *        and the certificateV2 nodes; absent nodes give null or no entries
	 * @param signerId the signer as the request named it; null takes the one of the node
	 */
	public SignatureProcess(XmlElement node, @Nullable String signerId) throws ParseException {
		this.remoteId = text(node, "signatureProcessId");
		this.url = text(node, "signatureProcessURL");
		this.urlValidUntil = text(node, "usableEndTimestamp");
		String identityId = text(node, "signerIdentityId");
		this.signerId = signerId != null ? signerId : identityId != null ? identityId : text(node, "signerUsername");
		for (XmlElement item : node.getChildrenByName("itemsAndTheirProcessingResults")) {
			results.add(new ItemProcessingResult(item));
		}
		for (XmlElement certificate : node.getChildrenByName("certificateV2")) {
			certificates.add(new CertificateV2(certificate));
		}
	}

	@Nullable
	private static String text(XmlElement node, String name) throws ParseException {
		XmlElement child = node.getChild(name);
		return child == null ? null : child.getTextContent();
	}

	public String getRemoteId() {
		return remoteId;
	}

	public String getUrl() {
		return url;
	}

	public String getUrlValidUntil() {
		return urlValidUntil;
	}

	/** @return the signer's username or identity ID */
	public String getSignerId() {
		return signerId;
	}

	public List<ItemProcessingResult> getResults() {
		return results;
	}

	/** @return the first signer certificate, or null */
	@Nullable
	public CertificateV2 getCertificateV2() {
		return certificates.isEmpty() ? null : certificates.get(0);
	}

	/** @return the second signer certificate, or null */
	@Nullable
	public CertificateV2 getSecondCertificate() {
		return certificates.size() < 2 ? null : certificates.get(1);
	}

	@Override
	public String toString() {
		return "sign-me signature process " + remoteId;
	}
}
