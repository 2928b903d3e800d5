/*
 * Holds one row of usage counters: 27 nullable Long counts for signatures, seals, identifications,
 * logins by method, SMS and more, plus the dates resetDate and lastResetDate, an empty flag and a
 * version number. Every accessor reads or writes its own field directly, with no arithmetic,
 * checks or defaults, so incrementing and resetting are left to callers. defAttributes hands out
 * the static attributeNames array, whose 30 entries match the 30 fields by exact name and order.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored licence counter (table LicenceCounter).
 */
public class LicenceCounter extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Each field name must be spelled exactly as declared; a field added to the class without its
	 * name here is not among the attribute names defAttributes reports.
	 */
	private static final String[] attributeNames = { "resetDate", "signatureVerifications", "signedDocumentPages", "simpleSignatures", "advancedSignatures", "remoteIdentifications", "eidIdentifications", "advancedSeals", "qualifiedSealIds", "qualifiedSignatures", "qualifiedSeals", "simpleRemoteSignatures", "advancedRemoteSignatures", "qualifiedRemoteSignatures", "qualifiedRemoteSeals", "emailSignatures", "emailVerifications", "otherLogins", "secSignIdLogins", "passwordLogins", "fidoLogins", "totpLogins", "mailOtpLogins", "smsCount", "empty", "lastResetDate", "signedPages", "eIdIdentifications", "logins", "version" };

	/**
	 * Date is mutable, and setResetDate and getResetDate store and return the same object, so
	 * changing a Date after passing it in or reading it out changes this record's value too; the
	 * same holds for lastResetDate.
	 */
	private Date resetDate;
	/**
	 * Counters are Long wrappers that start as null, not 0; an expression such as getSmsCount() +
	 * 1 unboxes and throws NullPointerException on an unset counter, so check for null first.
	 */
	private Long signatureVerifications;
	private Long signedDocumentPages;
	private Long simpleSignatures;
	private Long advancedSignatures;
	private Long remoteIdentifications;
	/**
	 * eidIdentifications and eIdIdentifications further down differ only in the case of one
	 * letter; they are two separate fields with separate accessors, getEidIdentifications and
	 * getEIdIdentifications, and writing one leaves the other unchanged.
	 */
	private Long eidIdentifications;
	private Long advancedSeals;
	private Long qualifiedSealIds;
	private Long qualifiedSignatures;
	private Long qualifiedSeals;
	private Long simpleRemoteSignatures;
	private Long advancedRemoteSignatures;
	private Long qualifiedRemoteSignatures;
	private Long qualifiedRemoteSeals;
	private Long emailSignatures;
	private Long emailVerifications;
	private Long otherLogins;
	private Long secSignIdLogins;
	private Long passwordLogins;
	private Long fidoLogins;
	private Long totpLogins;
	private Long mailOtpLogins;
	private Long smsCount;
	/**
	 * Boolean wrapper that is null until set; isEmpty returns it as is, so if (counter.isEmpty())
	 * throws NullPointerException when unset.
	 */
	private Boolean empty;
	private Date lastResetDate;
	private Long signedPages;
	private Long eIdIdentifications;
	private Long logins;
	/**
	 * Plain Long like the counters; nothing in this class increments it when other fields change.
	 */
	private Long version;

	@Override
	public String[] defAttributes() {
		// Returns the static array itself rather than a copy, so every instance shares it and
		// callers must not write into it.
		return attributeNames;
	}

	public Date getResetDate() {
		return resetDate;
	}

	public void setResetDate(Date resetDate) {
		this.resetDate = resetDate;
	}

	public Long getSignatureVerifications() {
		return signatureVerifications;
	}

	public void setSignatureVerifications(Long signatureVerifications) {
		this.signatureVerifications = signatureVerifications;
	}

	public Long getSignedDocumentPages() {
		return signedDocumentPages;
	}

	public void setSignedDocumentPages(Long signedDocumentPages) {
		this.signedDocumentPages = signedDocumentPages;
	}

	public Long getSimpleSignatures() {
		return simpleSignatures;
	}

	public void setSimpleSignatures(Long simpleSignatures) {
		this.simpleSignatures = simpleSignatures;
	}

	public Long getAdvancedSignatures() {
		return advancedSignatures;
	}

	public void setAdvancedSignatures(Long advancedSignatures) {
		this.advancedSignatures = advancedSignatures;
	}

	public Long getRemoteIdentifications() {
		return remoteIdentifications;
	}

	public void setRemoteIdentifications(Long remoteIdentifications) {
		this.remoteIdentifications = remoteIdentifications;
	}

	public Long getEidIdentifications() {
		return eidIdentifications;
	}

	public void setEidIdentifications(Long eidIdentifications) {
		this.eidIdentifications = eidIdentifications;
	}

	public Long getAdvancedSeals() {
		return advancedSeals;
	}

	public void setAdvancedSeals(Long advancedSeals) {
		this.advancedSeals = advancedSeals;
	}

	public Long getQualifiedSealIds() {
		return qualifiedSealIds;
	}

	public void setQualifiedSealIds(Long qualifiedSealIds) {
		this.qualifiedSealIds = qualifiedSealIds;
	}

	public Long getQualifiedSignatures() {
		return qualifiedSignatures;
	}

	public void setQualifiedSignatures(Long qualifiedSignatures) {
		this.qualifiedSignatures = qualifiedSignatures;
	}

	public Long getQualifiedSeals() {
		return qualifiedSeals;
	}

	public void setQualifiedSeals(Long qualifiedSeals) {
		this.qualifiedSeals = qualifiedSeals;
	}

	public Long getSimpleRemoteSignatures() {
		return simpleRemoteSignatures;
	}

	public void setSimpleRemoteSignatures(Long simpleRemoteSignatures) {
		this.simpleRemoteSignatures = simpleRemoteSignatures;
	}

	public Long getAdvancedRemoteSignatures() {
		return advancedRemoteSignatures;
	}

	public void setAdvancedRemoteSignatures(Long advancedRemoteSignatures) {
		this.advancedRemoteSignatures = advancedRemoteSignatures;
	}

	public Long getQualifiedRemoteSignatures() {
		return qualifiedRemoteSignatures;
	}

	public void setQualifiedRemoteSignatures(Long qualifiedRemoteSignatures) {
		this.qualifiedRemoteSignatures = qualifiedRemoteSignatures;
	}

	public Long getQualifiedRemoteSeals() {
		return qualifiedRemoteSeals;
	}

	public void setQualifiedRemoteSeals(Long qualifiedRemoteSeals) {
		this.qualifiedRemoteSeals = qualifiedRemoteSeals;
	}

	public Long getEmailSignatures() {
		return emailSignatures;
	}

	public void setEmailSignatures(Long emailSignatures) {
		this.emailSignatures = emailSignatures;
	}

	public Long getEmailVerifications() {
		return emailVerifications;
	}

	public void setEmailVerifications(Long emailVerifications) {
		this.emailVerifications = emailVerifications;
	}

	public Long getOtherLogins() {
		return otherLogins;
	}

	public void setOtherLogins(Long otherLogins) {
		this.otherLogins = otherLogins;
	}

	public Long getSecSignIdLogins() {
		return secSignIdLogins;
	}

	public void setSecSignIdLogins(Long secSignIdLogins) {
		this.secSignIdLogins = secSignIdLogins;
	}

	public Long getPasswordLogins() {
		return passwordLogins;
	}

	public void setPasswordLogins(Long passwordLogins) {
		this.passwordLogins = passwordLogins;
	}

	public Long getFidoLogins() {
		return fidoLogins;
	}

	public void setFidoLogins(Long fidoLogins) {
		this.fidoLogins = fidoLogins;
	}

	public Long getTotpLogins() {
		return totpLogins;
	}

	public void setTotpLogins(Long totpLogins) {
		this.totpLogins = totpLogins;
	}

	public Long getMailOtpLogins() {
		return mailOtpLogins;
	}

	public void setMailOtpLogins(Long mailOtpLogins) {
		this.mailOtpLogins = mailOtpLogins;
	}

	public Long getSmsCount() {
		return smsCount;
	}

	public void setSmsCount(Long smsCount) {
		this.smsCount = smsCount;
	}

	public Boolean isEmpty() {
		return empty;
	}

	public void setEmpty(Boolean empty) {
		this.empty = empty;
	}

	public Date getLastResetDate() {
		return lastResetDate;
	}

	public void setLastResetDate(Date lastResetDate) {
		this.lastResetDate = lastResetDate;
	}

	public Long getSignedPages() {
		return signedPages;
	}

	/**
	 * signedPages and signedDocumentPages are separate fields; setting one does not update the
	 * other.
	 */
	public void setSignedPages(Long signedPages) {
		this.signedPages = signedPages;
	}

	/**
	 * Reads eIdIdentifications, not eidIdentifications; a caller that mixes up the two accessors
	 * gets the other counter.
	 */
	public Long getEIdIdentifications() {
		return eIdIdentifications;
	}

	public void setEIdIdentifications(Long eIdIdentifications) {
		this.eIdIdentifications = eIdIdentifications;
	}

	public Long getLogins() {
		return logins;
	}

	/**
	 * logins is a field of its own and is not computed from otherLogins, secSignIdLogins,
	 * passwordLogins or the other per-method login counters, so keeping it in step with them is
	 * left to callers.
	 */
	public void setLogins(Long logins) {
		this.logins = logins;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}
}
