package welroren.secsignerext;

import java.sql.Connection;

/**
 * One item to be signed: the hash (or data) to sign, its name, and the signature once it is made.
 */
public class SignatureDataSet {

	private final byte[] hash;

	private String name;

	private byte[] signature;

	/** The signature format type of the signature, 3 for a signed PDF. */
	private int signatureType;

	public SignatureDataSet(byte[] hash, Connection connection) {
		this.hash = hash;
	}

	public byte[] getHash() {
		return hash;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(int signatureType) {
		this.signatureType = signatureType;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	/*
	 * XML signatures: the data is an XML document, signed by ActiveSignUnit with an XML signature
	 * inside the document.
	 */

	/** Whether the XML is signed at all; unsigned, the signed XML is the data itself. */
	private boolean sign = true;
	/** "SHA256" (default), "SHA384" or "SHA512": the hash of the RSA or ECDSA signature. */
	private String signatureAlgorithm;
	/** 1 inclusive, 2 inclusive with comments, 3 exclusive with comments, 4 exclusive canonicalization. */
	private int canonicalization = 4;
	private boolean addObjectElement;
	/** The namespace prefix of the signature elements, e.g. "ds". */
	private String namespacePrefix;
	/** The element the signature goes into, as path of local names, e.g. "/samlp:Response/Assertion". */
	private String xPath;
	/** 1: the reference names the element by its ID attribute ({@link #referenceId}). */
	private Integer referenceType;
	private String referenceId;
	/** Whether the signature is placed after the element's first child (such as a SAML Issuer) rather than first. */
	private boolean appendToSignature;
	private byte[] signedXml;

	public boolean isSign() {
		return sign;
	}

	public void setSign(boolean sign) {
		this.sign = sign;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public int getCanonicalization() {
		return canonicalization;
	}

	public void setCanonicalization(int canonicalization) {
		this.canonicalization = canonicalization;
	}

	/** Whether the data goes into an Object element of the signature; not supported, the signature is enveloped. */
	public boolean isAddObjectElement() {
		return addObjectElement;
	}

	public void setAddObjectElement(boolean addObjectElement) {
		this.addObjectElement = addObjectElement;
	}

	public String getNamespacePrefix() {
		return namespacePrefix;
	}

	public void setNamespacePrefix(String namespacePrefix) {
		this.namespacePrefix = namespacePrefix;
	}

	public String getXPath() {
		return xPath;
	}

	public void setXPath(String xPath) {
		this.xPath = xPath;
	}

	public Integer getReferenceType() {
		return referenceType;
	}

	public void setReferenceType(Integer referenceType) {
		this.referenceType = referenceType;
	}

	public String getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}

	public boolean isAppendToSignature() {
		return appendToSignature;
	}

	public void setAppendToSignature(boolean appendToSignature) {
		this.appendToSignature = appendToSignature;
	}

	/** The signed XML document, once signed. */
	public byte[] getSignedXml() {
		return signedXml;
	}

	public void setSignedXml(byte[] signedXml) {
		this.signedXml = signedXml;
	}
}
