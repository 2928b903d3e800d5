/*
 * Holds one stored user certificate: its raw bytes, type, source and owner ids, serial number,
 * issuer id, revocation date, profile id and hash, all nine listed as attributes.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored user certificate (table UserCertificate).
 */
public class UserCertificate extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "certificate", "certificateTypeId", "userCertSourceId", "userIdId", "serialNumber", "ocspCertIDIssuerId", "revocationDate", "certprofileid", "hashCertificate" };

	/**
	 * getCertificate returns this array itself and setCertificate keeps the caller's array, so
	 * changes through either reference show in this object.
	 */
	private byte[] certificate;
	private Long certificateTypeId;
	private Long userCertSourceId;
	private Long userIdId;
	/**
	 * Kept as a String, so two serial numbers compare as text, not by numeric value.
	 */
	private String serialNumber;
	private Long ocspCertIDIssuerId;
	/**
	 * Null when unset; getRevocationDate returns this Date object itself, so changing it changes
	 * the stored date.
	 */
	private Date revocationDate;
	private String certprofileid;
	private String hashCertificate;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public Long getCertificateTypeId() {
		return certificateTypeId;
	}

	public void setCertificateTypeId(Long certificateTypeId) {
		this.certificateTypeId = certificateTypeId;
	}

	public Long getUserCertSourceId() {
		return userCertSourceId;
	}

	public void setUserCertSourceId(Long userCertSourceId) {
		this.userCertSourceId = userCertSourceId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Long getOcspCertIDIssuerId() {
		return ocspCertIDIssuerId;
	}

	public void setOcspCertIDIssuerId(Long ocspCertIDIssuerId) {
		this.ocspCertIDIssuerId = ocspCertIDIssuerId;
	}

	public Date getRevocationDate() {
		return revocationDate;
	}

	public void setRevocationDate(Date revocationDate) {
		this.revocationDate = revocationDate;
	}

	public String getCertprofileid() {
		return certprofileid;
	}

	public void setCertprofileid(String certprofileid) {
		this.certprofileid = certprofileid;
	}

	public String getHashCertificate() {
		return hashCertificate;
	}

	public void setHashCertificate(String hashCertificate) {
		this.hashCertificate = hashCertificate;
	}
}
