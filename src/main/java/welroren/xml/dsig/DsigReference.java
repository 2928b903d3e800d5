package welroren.xml.dsig;

import welroren.secsignerext.Digest;

/**
 * A reference of an XML signature: the URI and ID of the signed data, its type, the digest and the
 * transforms applied before hashing.
 */
public class DsigReference {

	/** The transform a reference applies before its XPath filters. */
	public enum Transform {
		/** Removes the signature itself from the signed data (enveloped signature). */
		ENVELOPED_SIG
	}

	final String uri;
	final String id;
	final String type;
	final Digest digest;
	final Transform transform;
	final XPathTransformFilter[] filters;

	DsigReference(String uri, String id, String type, Digest digest, Transform transform, XPathTransformFilter[] filters) {
		this.uri = uri;
		this.id = id;
		this.type = type;
		this.digest = digest;
		this.transform = transform;
		this.filters = filters;
	}
}
