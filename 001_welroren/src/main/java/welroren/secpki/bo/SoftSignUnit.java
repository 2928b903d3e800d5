package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored soft sign unit (table SoftSignUnit).
 */
public class SoftSignUnit extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "notNullColumns", "active", "orgId", "encryptedPassword", "passwordLastModified", "certBlob", "holderName", "activationDate", "label", "keyType", "statusChangeDate", "revocationDate", "revocReasonTypeId", "seal", "userIdId", "downloadTicketDate", "downloadTicket", "serialNumber", "ocspCertIdIssuerId", "revocationReason", "certificate", "pkcs12", "password", "unitId", "statusDate", "hsmKeyAlias", "hsmKeySpec", "encrypted", "keyPassword", "unitName", "certProfileId", "validUntil", "ownerName", "nullAttributes", "certOwnerEmail", "procedureName", "description", "pkcs12Bytes", "name", "softKeyUserIdId", "signUnitId", "entityType", "certValidNotBefore", "certValidNotAfter", "selection", "byId", "userId", "privateKey", "validNotBefore", "validNotAfter" };

	private String notNullColumns;
	private Boolean active;
	private Long orgId;
	private String encryptedPassword;
	private String passwordLastModified;
	private byte[] certBlob;
	private String holderName;
	private Date activationDate;
	private String label;
	private Integer keyType;
	private Date statusChangeDate;
	private Date revocationDate;
	private Long revocReasonTypeId;
	private Boolean seal;
	private Long userIdId;
	private Date downloadTicketDate;
	private String downloadTicket;
	private Integer serialNumber;
	private Long ocspCertIdIssuerId;
	private String revocationReason;
	private String certificate;
	private byte[] pkcs12;
	private String password;
	private Long unitId;
	private Date statusDate;
	private String hsmKeyAlias;
	private String hsmKeySpec;
	private Boolean encrypted;
	private String keyPassword;
	private String unitName;
	private Long certProfileId;
	private String validUntil;
	private String ownerName;
	private String nullAttributes;
	private String certOwnerEmail;
	private String procedureName;
	private byte[] pkcs12Bytes;
	private Long softKeyUserIdId;
	private Long signUnitId;
	private Boolean entityType;
	private String certValidNotBefore;
	private String certValidNotAfter;
	private String selection;
	private Long byId;
	private Long userId;
	private String privateKey;
	private String validNotBefore;
	private String validNotAfter;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getNotNullColumns() {
		return notNullColumns;
	}

	public void setNotNullColumns(String notNullColumns) {
		this.notNullColumns = notNullColumns;
	}

	public Boolean getActive() {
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

	public byte[] getCertBlob() {
		return certBlob;
	}

	public void setCertBlob(byte[] certBlob) {
		this.certBlob = certBlob;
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

	public Date getStatusChangeDate() {
		return statusChangeDate;
	}

	public void setStatusChangeDate(Date statusChangeDate) {
		this.statusChangeDate = statusChangeDate;
	}

	public Date getRevocationDate() {
		return revocationDate;
	}

	public void setRevocationDate(Date revocationDate) {
		this.revocationDate = revocationDate;
	}

	public Long getRevocReasonTypeId() {
		return revocReasonTypeId;
	}

	public void setRevocReasonTypeId(Long revocReasonTypeId) {
		this.revocReasonTypeId = revocReasonTypeId;
	}

	public Boolean getSeal() {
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

	public Integer getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(Integer serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Long getOcspCertIdIssuerId() {
		return ocspCertIdIssuerId;
	}

	public void setOcspCertIdIssuerId(Long ocspCertIdIssuerId) {
		this.ocspCertIdIssuerId = ocspCertIdIssuerId;
	}

	public String getRevocationReason() {
		return revocationReason;
	}

	public void setRevocationReason(String revocationReason) {
		this.revocationReason = revocationReason;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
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

	public Long getUnitId() {
		return unitId;
	}

	public void setUnitId(Long unitId) {
		this.unitId = unitId;
	}

	public Date getStatusDate() {
		return statusDate;
	}

	public void setStatusDate(Date statusDate) {
		this.statusDate = statusDate;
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

	public Boolean getEncrypted() {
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

	public String getNullAttributes() {
		return nullAttributes;
	}

	public void setNullAttributes(String nullAttributes) {
		this.nullAttributes = nullAttributes;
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

	public Boolean getEntityType() {
		return entityType;
	}

	public void setEntityType(Boolean entityType) {
		this.entityType = entityType;
	}

	public String getCertValidNotBefore() {
		return certValidNotBefore;
	}

	public void setCertValidNotBefore(String certValidNotBefore) {
		this.certValidNotBefore = certValidNotBefore;
	}

	public String getCertValidNotAfter() {
		return certValidNotAfter;
	}

	public void setCertValidNotAfter(String certValidNotAfter) {
		this.certValidNotAfter = certValidNotAfter;
	}

	public String getSelection() {
		return selection;
	}

	public void setSelection(String selection) {
		this.selection = selection;
	}

	public Long getById() {
		return byId;
	}

	public void setById(Long byId) {
		this.byId = byId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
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
