/*
 * Entity holding one stored FIDO credential: its relying party, credential id, signature counter,
 * public key, attestation data and certificates, the last challenge and options sent, and creation
 * and last-login dates. attributeNames lists all 28 fields in declaration order. Each accessor
 * passes its field through unchanged, with no checks or copies.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored fido credential (table FidoCredential).
 */
public class FidoCredential extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * defAttributes returns this static array itself, shared by all instances; callers must not
	 * write into it, and a new field needs its name added here.
	 */
	private static final String[] attributeNames = { "rpId", "challenge", "options", "backupEligible", "backupState", "credentialId", "signCount", "secSignIdId", "created", "userHandle", "rpName", "nickname", "lastSentChlg", "lastSentOptions", "conformanceTest", "authenticatorAttachment", "origin", "publicKey", "attestationObject", "attestationCertificate", "intermediateCertificates", "trustAnchor", "attestationDetails", "attestationFormat", "attestationType", "attestationTrusted", "productName", "lastLogin" };

	private String rpId;
	private String challenge;
	/**
	 * options is held as a String, but lastSentOptions below is a byte array, so code that copies
	 * one into the other has to convert.
	 */
	private String options;
	/**
	 * backupEligible and backupState are nullable Booleans, so null means unset rather than false.
	 */
	private Boolean backupEligible;
	private Boolean backupState;
	private String credentialId;
	/**
	 * A Long rather than an Integer, so any unsigned 32-bit counter value, up to 4294967295, fits
	 * without turning negative.
	 */
	private Long signCount;
	/**
	 * A plain Long, so nothing here loads or checks what it refers to.
	 */
	private Long secSignIdId;
	/**
	 * Both Date fields are mutable objects stored and returned by reference, so changing a
	 * returned Date changes this entity.
	 */
	private Date created;
	private String userHandle;
	private String rpName;
	private String nickname;
	/**
	 * The field and its attribute name are lastSentChlg, but the accessors are
	 * getLastSentChallenge and setLastSentChallenge; the name in attributeNames follows the field,
	 * not the accessors.
	 */
	private String lastSentChlg;
	/**
	 * This byte array and publicKey are stored and returned as the same array object, so writing
	 * into a returned array alters the entity.
	 */
	private byte[] lastSentOptions;
	private Boolean conformanceTest;
	private String authenticatorAttachment;
	private String origin;
	private byte[] publicKey;
	private String attestationObject;
	/**
	 * attestationCertificate, intermediateCertificates and trustAnchor are each one String;
	 * nothing here splits or parses them.
	 */
	private String attestationCertificate;
	private String intermediateCertificates;
	private String trustAnchor;
	private String attestationDetails;
	private String attestationFormat;
	private String attestationType;
	/**
	 * A nullable Boolean; unlike FidoSettings.isFidoRequired, nothing here turns null into false.
	 */
	private Boolean attestationTrusted;
	private String productName;
	private Date lastLogin;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getRpId() {
		return rpId;
	}

	public void setRpId(String rpId) {
		this.rpId = rpId;
	}

	public String getChallenge() {
		return challenge;
	}

	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public Boolean getBackupEligible() {
		return backupEligible;
	}

	public void setBackupEligible(Boolean backupEligible) {
		this.backupEligible = backupEligible;
	}

	public Boolean getBackupState() {
		return backupState;
	}

	public void setBackupState(Boolean backupState) {
		this.backupState = backupState;
	}

	public String getCredentialId() {
		return credentialId;
	}

	public void setCredentialId(String credentialId) {
		this.credentialId = credentialId;
	}

	public Long getSignCount() {
		return signCount;
	}

	public void setSignCount(Long signCount) {
		this.signCount = signCount;
	}

	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public String getUserHandle() {
		return userHandle;
	}

	public void setUserHandle(String userHandle) {
		this.userHandle = userHandle;
	}

	public String getRpName() {
		return rpName;
	}

	public void setRpName(String rpName) {
		this.rpName = rpName;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getLastSentChallenge() {
		return lastSentChlg;
	}

	public void setLastSentChallenge(String lastSentChallenge) {
		this.lastSentChlg = lastSentChallenge;
	}

	public byte[] getLastSentOptions() {
		return lastSentOptions;
	}

	public void setLastSentOptions(byte[] lastSentOptions) {
		this.lastSentOptions = lastSentOptions;
	}

	/**
	 * Returns the Boolean as stored, so the result is null when unset; assigning it to a boolean
	 * then throws NullPointerException.
	 */
	public Boolean isConformanceTest() {
		return conformanceTest;
	}

	public void setConformanceTest(Boolean conformanceTest) {
		this.conformanceTest = conformanceTest;
	}

	public String getAuthenticatorAttachment() {
		return authenticatorAttachment;
	}

	public void setAuthenticatorAttachment(String authenticatorAttachment) {
		this.authenticatorAttachment = authenticatorAttachment;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public String getAttestationObject() {
		return attestationObject;
	}

	public void setAttestationObject(String attestationObject) {
		this.attestationObject = attestationObject;
	}

	public String getAttestationCertificate() {
		return attestationCertificate;
	}

	public void setAttestationCertificate(String attestationCertificate) {
		this.attestationCertificate = attestationCertificate;
	}

	public String getIntermediateCertificates() {
		return intermediateCertificates;
	}

	public void setIntermediateCertificates(String intermediateCertificates) {
		this.intermediateCertificates = intermediateCertificates;
	}

	public String getTrustAnchor() {
		return trustAnchor;
	}

	public void setTrustAnchor(String trustAnchor) {
		this.trustAnchor = trustAnchor;
	}

	public String getAttestationDetails() {
		return attestationDetails;
	}

	public void setAttestationDetails(String attestationDetails) {
		this.attestationDetails = attestationDetails;
	}

	public String getAttestationFormat() {
		return attestationFormat;
	}

	public void setAttestationFormat(String attestationFormat) {
		this.attestationFormat = attestationFormat;
	}

	public String getAttestationType() {
		return attestationType;
	}

	public void setAttestationType(String attestationType) {
		this.attestationType = attestationType;
	}

	public Boolean getAttestationTrusted() {
		return attestationTrusted;
	}

	public void setAttestationTrusted(Boolean attestationTrusted) {
		this.attestationTrusted = attestationTrusted;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public Date getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}
}
