package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored soft sign unit (table SoftSignUnit).
 */
public class SoftSignUnit extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "active", "orgId", "seal", "userIdId", "downloadTicketDate", "downloadTicket", "revocReasonTypeId", "holderName", "activationDate", "label", "keyType", "lastStatChangeDate", "encryptedPassword", "passwordLastModified", "revocationReason", "certificate", "serialNumber", "ocspCertIdIssuerId", "unitId", "pkcs12", "password", "hsmKeyAlias", "hsmKeySpec", "encrypted", "keyPassword", "unitName", "certProfileId", "validUntil", "ownerName", "certOwnerEmail", "procedureName", "description", "pkcs12Bytes", "name", "softKeyUserIdId", "signUnitId", "certValidNotBefore", "certValidNotAfter", "selection", "entityType", "userId", "byId", "privateKey", "validNotBefore", "validNotAfter" };

	private Boolean active;
	private Long orgId;
	private Boolean seal;
	private Long userIdId;
	private Date downloadTicketDate;
	private String downloadTicket;
	private Long revocReasonTypeId;
	private String holderName;
	private Date activationDate;
	private String label;
	private Integer keyType;
	private Date lastStatChangeDate;
	private String encryptedPassword;
	private String passwordLastModified;
	private String revocationReason;
	private byte[] certificate;
	private String serialNumber;
	private Long ocspCertIdIssuerId;
	private Long unitId;
	private byte[] pkcs12;
	private String password;
	private String hsmKeyAlias;
	private String hsmKeySpec;
	private Boolean encrypted;
	private String keyPassword;
	private byte[] unitName;
	private Long certProfileId;
	private String validUntil;
	private String ownerName;
	private String certOwnerEmail;
	private String procedureName;
	private byte[] pkcs12Bytes;
	private Long softKeyUserIdId;
	private Long signUnitId;
	private Date certValidNotBefore;
	private Date certValidNotAfter;
	private String selection;
	private Boolean entityType;
	private Long userId;
	private Long byId;
	private String privateKey;
	private String validNotBefore;
	private String validNotAfter;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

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
		return downloadTicketDate;
	}

	public void setDownloadTicketDate(Date downloadTicketDate) {
		this.downloadTicketDate = downloadTicketDate;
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

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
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

	public String getRevocationReason() {
		return revocationReason;
	}

	public void setRevocationReason(String revocationReason) {
		this.revocationReason = revocationReason;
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

	public Long getUnitId() {
		return unitId;
	}

	public void setUnitId(Long unitId) {
		this.unitId = unitId;
	}

	public byte[] getPkcs12() {
		return pkcs12;
	}

	public void setPkcs12(byte[] pkcs12) {
		this.pkcs12 = pkcs12;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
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

	public Boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(Boolean encrypted) {
		this.encrypted = encrypted;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public byte[] getUnitName() {
		return unitName;
	}

	public void setUnitName(byte[] unitName) {
		this.unitName = unitName;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	public String getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(String validUntil) {
		this.validUntil = validUntil;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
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

	public byte[] getPkcs12Bytes() {
		return pkcs12Bytes;
	}

	public void setPkcs12Bytes(byte[] pkcs12Bytes) {
		this.pkcs12Bytes = pkcs12Bytes;
	}

	public Long getSoftKeyUserIdId() {
		return softKeyUserIdId;
	}

	public void setSoftKeyUserIdId(Long softKeyUserIdId) {
		this.softKeyUserIdId = softKeyUserIdId;
	}

	public Long getSignUnitId() {
		return signUnitId;
	}

	public void setSignUnitId(Long signUnitId) {
		this.signUnitId = signUnitId;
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

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getById() {
		return byId;
	}

	public void setById(Long byId) {
		this.byId = byId;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getValidNotBefore() {
		return validNotBefore;
	}

	public void setValidNotBefore(String validNotBefore) {
		this.validNotBefore = validNotBefore;
	}

	public String getValidNotAfter() {
		return validNotAfter;
	}

	public void setValidNotAfter(String validNotAfter) {
		this.validNotAfter = validNotAfter;
	}
}
