/*
 * Carries one CertSignReq record as a mutable bean: twenty private fields, each read and written
 * through a plain getter and setter with no checks or conversions, and defAttributes, which
 * returns the names of those twenty fields to the Entity base class. The name list and the fields
 * are kept in step by hand, in declaration order, so adding, renaming or removing a field needs
 * the same change in attributeNames. Every field is an object type, so an attribute never set
 * reads as null.
 */
package welroren.ca.certmanage.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored cert sign req (table CertSignReq).
 */
public class CertSignReq extends Entity {

	/**
	 * Java serialization compares this value with the one stored in a serialized instance, so
	 * changing it makes earlier serialized forms fail to load.
	 */
	private static final long serialVersionUID = 20260101001L;

	/**
	 * One static array shared by every instance; its twenty names spell the fields exactly as they
	 * are declared.
	 */
	private static final String[] attributeNames = { "profileId", "userId", "submitterEmail", "csr", "csrGenerated", "reason", "validNotBefore", "procedureName", "signatureValid", "subject", "ecParams", "keyUsage", "publicKey", "keySize", "subjectDn", "hashAlgName", "subjectAltName", "extensions", "csrAttributes", "extKeyUsage" };

	private Long profileId;
	private Long userId;
	private String submitterEmail;
	/**
	 * The csr bytes are kept as the array passed in, and getCsr hands back that same reference, so
	 * a caller's later changes to the array show in this record.
	 */
	private byte[] csr;
	private Boolean csrGenerated;
	private byte[] reason;
	/**
	 * getValidNotBefore returns this same Date object, and Date is mutable, so a caller calling
	 * setTime on it changes the stored value.
	 */
	private Date validNotBefore;
	private String procedureName;
	private Boolean signatureValid;
	private String subject;
	private String ecParams;
	private String keyUsage;
	private String publicKey;
	private Integer keySize;
	private String subjectDn;
	private String hashAlgName;
	private String subjectAltName;
	private String extensions;
	private String csrAttributes;
	private String extKeyUsage;

	@Override
	public String[] defAttributes() {
		// Returns the shared static array itself, not a copy, so writing into the result changes
		// the names for every CertSignReq.
		return attributeNames;
	}

	public Long getProfileId() {
		return profileId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getSubmitterEmail() {
		return submitterEmail;
	}

	public void setSubmitterEmail(String submitterEmail) {
		this.submitterEmail = submitterEmail;
	}

	public byte[] getCsr() {
		return csr;
	}

	public void setCsr(byte[] csr) {
		this.csr = csr;
	}

	public Boolean getCsrGenerated() {
		return csrGenerated;
	}

	public void setCsrGenerated(Boolean csrGenerated) {
		this.csrGenerated = csrGenerated;
	}

	public byte[] getReason() {
		return reason;
	}

	public void setReason(byte[] reason) {
		this.reason = reason;
	}

	public Date getValidNotBefore() {
		return validNotBefore;
	}

	public void setValidNotBefore(Date validNotBefore) {
		this.validNotBefore = validNotBefore;
	}

	public String getProcedureName() {
		return procedureName;
	}

	public void setProcedureName(String procedureName) {
		this.procedureName = procedureName;
	}

	/**
	 * Returns the boxed value, which is null until set; using it directly in a condition unboxes
	 * it and throws NullPointerException in that case.
	 */
	public Boolean isSignatureValid() {
		return signatureValid;
	}

	public void setSignatureValid(Boolean signatureValid) {
		this.signatureValid = signatureValid;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getEcParams() {
		return ecParams;
	}

	public void setEcParams(String ecParams) {
		this.ecParams = ecParams;
	}

	public String getKeyUsage() {
		return keyUsage;
	}

	public void setKeyUsage(String keyUsage) {
		this.keyUsage = keyUsage;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public Integer getKeySize() {
		return keySize;
	}

	public void setKeySize(Integer keySize) {
		this.keySize = keySize;
	}

	public String getSubjectDn() {
		return subjectDn;
	}

	public void setSubjectDn(String subjectDn) {
		this.subjectDn = subjectDn;
	}

	public String getHashAlgName() {
		return hashAlgName;
	}

	public void setHashAlgName(String hashAlgName) {
		this.hashAlgName = hashAlgName;
	}

	public String getSubjectAltName() {
		return subjectAltName;
	}

	public void setSubjectAltName(String subjectAltName) {
		this.subjectAltName = subjectAltName;
	}

	public String getExtensions() {
		return extensions;
	}

	public void setExtensions(String extensions) {
		this.extensions = extensions;
	}

	public String getCsrAttributes() {
		return csrAttributes;
	}

	public void setCsrAttributes(String csrAttributes) {
		this.csrAttributes = csrAttributes;
	}

	public String getExtKeyUsage() {
		return extKeyUsage;
	}

	public void setExtKeyUsage(String extKeyUsage) {
		this.extKeyUsage = extKeyUsage;
	}
}
