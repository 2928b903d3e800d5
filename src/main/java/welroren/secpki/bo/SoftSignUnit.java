/*
 * Holds one stored signing unit: owner and organisation ids, status flags and dates, certificate
 * bytes and validity, fields for a PKCS#12 blob and for an HSM alias and spec, and a download
 * ticket. Several accessors are named apart from their fields: the download ticket date, the
 * PKCS#12 blob and the key password use differently named fields, and the unit id uses the
 * inherited id. getRevocationDate and getStatusChangeDate share one field, so writing through
 * either changes both.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored soft sign unit (table SoftSignUnit).
 */
public class SoftSignUnit extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * The entries spell the stored columns, not the accessor names. dwnldTicketCreated,
	 * lastStatChangeDate and softkey are reached through getDownloadTicketDate, the status and
	 * revocation date accessors, and getPkcs12.
	 */
	private static final String[] attributeNames = { "active", "orgId", "seal", "userIdId", "dwnldTicketCreated", "downloadTicket", "revocReasonTypeId", "holderName", "activationDate", "keyType", "lastStatChangeDate", "encryptedPassword", "passwordLastModified", "certificate", "serialNumber", "ocspCertIdIssuerId", "softkey", "hsmKeyAlias", "hsmKeySpec", "encrypted", "keyPassword", "unitName", "certProfileId", "certOwnerEmail", "procedureName", "description", "name", "certValidNotBefore", "certValidNotAfter", "selection", "entityType", "byId", "authPwdIsInitial" };

	private Boolean active;
	private Long orgId;
	private Boolean seal;
	private Long userIdId;
	/**
	 * This field is exposed only through getDownloadTicketDate and setDownloadTicketDate, and it
	 * keeps the spelling of its entry in the attribute list.
	 */
	private Date dwnldTicketCreated;
	private String downloadTicket;
	/**
	 * revocReasonTypeId is independent of lastStatChangeDate, and nothing here sets one when the
	 * other changes.
	 */
	private Long revocReasonTypeId;
	private String holderName;
	private Date activationDate;
	private Integer keyType;
	private Date lastStatChangeDate;
	private String encryptedPassword;
	private String passwordLastModified;
	/**
	 * Byte arrays and Date values go in and out as the same objects, with no copy. Writing into a
	 * returned array or calling setTime on a returned Date therefore changes this unit.
	 */
	private byte[] certificate;
	private String serialNumber;
	private Long ocspCertIdIssuerId;
	private byte[] softkey;
	private String hsmKeyAlias;
	private String hsmKeySpec;
	private Boolean encrypted;
	private String keyPassword;
	private String unitName;
	private Long certProfileId;
	private String certOwnerEmail;
	private String procedureName;
	/**
	 * These certificate validity bounds are kept as separate columns. Nothing here reads them from
	 * the certificate bytes, so they change only through their setters.
	 */
	private Date certValidNotBefore;
	private Date certValidNotAfter;
	private String selection;
	private Boolean entityType;
	private Long byId;
	private Boolean authPwdIsInitial;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Returns the wrapper, so a unit whose active value was never set yields null here rather than
	 * false.
	 */
	public Boolean isActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean isSeal() {
		return seal;
	}

	public void setSeal(Boolean seal) {
		this.seal = seal;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Date getDownloadTicketDate() {
		return dwnldTicketCreated;
	}

	public void setDownloadTicketDate(Date downloadTicketDate) {
		this.dwnldTicketCreated = downloadTicketDate;
	}

	public String getDownloadTicket() {
		return downloadTicket;
	}

	public void setDownloadTicket(String downloadTicket) {
		this.downloadTicket = downloadTicket;
	}

	public Long getRevocReasonTypeId() {
		return revocReasonTypeId;
	}

	public void setRevocReasonTypeId(Long revocReasonTypeId) {
		this.revocReasonTypeId = revocReasonTypeId;
	}

	/** @return when the unit's status last changed: for a revoked unit, when it was revoked */
	public Date getRevocationDate() {
		return lastStatChangeDate;
	}

	/** @param revocationDate when the unit was revoked, stored as its {@link #getStatusChangeDate() status change date} */
	public void setRevocationDate(Date revocationDate) {
		this.lastStatChangeDate = revocationDate;
	}

	public String getHolderName() {
		return holderName;
	}

	public void setHolderName(String holderName) {
		this.holderName = holderName;
	}

	public Date getActivationDate() {
		return activationDate;
	}

	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	public Integer getKeyType() {
		return keyType;
	}

	public void setKeyType(Integer keyType) {
		this.keyType = keyType;
	}

	/** @return when the unit's status (active or revoked) last changed */
	public Date getStatusChangeDate() {
		return lastStatChangeDate;
	}

	/**
	 * This writes the same field as setRevocationDate. setStatusChangeDate(d) followed by
	 * getRevocationDate() returns d, even while revocReasonTypeId is null.
	 */
	public void setStatusChangeDate(Date statusChangeDate) {
		this.lastStatChangeDate = statusChangeDate;
	}

	public String getEncryptedPassword() {
		return encryptedPassword;
	}

	public void setEncryptedPassword(String encryptedPassword) {
		this.encryptedPassword = encryptedPassword;
	}

	public String getPasswordLastModified() {
		return passwordLastModified;
	}

	public void setPasswordLastModified(String passwordLastModified) {
		this.passwordLastModified = passwordLastModified;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Long getOcspCertIdIssuerId() {
		return ocspCertIdIssuerId;
	}

	public void setOcspCertIdIssuerId(Long ocspCertIdIssuerId) {
		this.ocspCertIdIssuerId = ocspCertIdIssuerId;
	}

	/** @return the unit's id, the key of its row */
	public Long getUnitId() {
		return getId();
	}

	/**
	 * No field backs the unit id: both accessors go through the inherited id, and unitId does not
	 * appear in the attribute list.
	 */
	public void setUnitId(Long unitId) {
		setId(unitId);
	}

	/** @return the PKCS#12 file of the soft key (column softkey) */
	public byte[] getPkcs12() {
		return softkey;
	}

	/**
	 * Stores into softkey, the name the attribute list uses for this column.
	 */
	public void setPkcs12(byte[] pkcs12) {
		this.softkey = pkcs12;
	}

	/** @param password the PIN of the PKCS#12 file, encrypted under the master password when {@link #isEncrypted()} */
	public void setPassword(String password) {
		this.keyPassword = password;
	}

	public String getHsmKeyAlias() {
		return hsmKeyAlias;
	}

	public void setHsmKeyAlias(String hsmKeyAlias) {
		this.hsmKeyAlias = hsmKeyAlias;
	}

	public String getHsmKeySpec() {
		return hsmKeySpec;
	}

	public void setHsmKeySpec(String hsmKeySpec) {
		this.hsmKeySpec = hsmKeySpec;
	}

	/**
	 * A null value here is neither true nor false, so callers deciding whether the setPassword
	 * value is encrypted must handle null themselves.
	 */
	public Boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(Boolean encrypted) {
		this.encrypted = encrypted;
	}

	/**
	 * This is the only reader of the value setPassword stores, and the attribute list names it
	 * keyPassword.
	 */
	public String getKeyPassword() {
		return keyPassword;
	}

	/** @return the unit's label, which names its files */
	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	public String getCertOwnerEmail() {
		return certOwnerEmail;
	}

	public void setCertOwnerEmail(String certOwnerEmail) {
		this.certOwnerEmail = certOwnerEmail;
	}

	public String getProcedureName() {
		return procedureName;
	}

	public void setProcedureName(String procedureName) {
		this.procedureName = procedureName;
	}

	public Date getCertValidNotBefore() {
		return certValidNotBefore;
	}

	public void setCertValidNotBefore(Date certValidNotBefore) {
		this.certValidNotBefore = certValidNotBefore;
	}

	public Date getCertValidNotAfter() {
		return certValidNotAfter;
	}

	public void setCertValidNotAfter(Date certValidNotAfter) {
		this.certValidNotAfter = certValidNotAfter;
	}

	public String getSelection() {
		return selection;
	}

	public void setSelection(String selection) {
		this.selection = selection;
	}

	public Boolean getEntityType() {
		return entityType;
	}

	public void setEntityType(Boolean entityType) {
		this.entityType = entityType;
	}

	public Long getById() {
		return byId;
	}

	public void setById(Long byId) {
		this.byId = byId;
	}

	/** @return whether the key password is still the one the unit was stored with */
	public Boolean getAuthPwdIsInitial() {
		return authPwdIsInitial;
	}

	public void setAuthPwdIsInitial(Boolean authPwdIsInitial) {
		this.authPwdIsInitial = authPwdIsInitial;
	}
}
