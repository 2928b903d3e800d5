/*
 * Holds one stored CA certificate as raw bytes alongside text and number columns that describe it.
 * Nothing here parses the bytes, so the columns change only through their setters.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored trusted ca certs (table TrustedCACerts).
 */
public class TrustedCACerts extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "serialNumber", "holder", "issuer", "validFrom", "validUntil", "revocationDate", "revocReasonTypeId", "certificate" };

	/**
	 * This is an Integer, so it cannot hold a serial number above 2147483647, whereas SoftSignUnit
	 * keeps its serial number as a String.
	 */
	private Integer serialNumber;
	private String holder;
	private String issuer;
	/**
	 * The validity bounds are plain strings while revocationDate is a Date. Their text format is
	 * whatever the writer stored, and comparing two of them compares text, not time.
	 */
	private String validFrom;
	private String validUntil;
	private Date revocationDate;
	private Long revocReasonTypeId;
	/**
	 * The array is returned and stored as the same object, not a copy.
	 */
	private byte[] certificate;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Integer getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(Integer serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getHolder() {
		return holder;
	}

	public void setHolder(String holder) {
		this.holder = holder;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(String validFrom) {
		this.validFrom = validFrom;
	}

	public String getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(String validUntil) {
		this.validUntil = validUntil;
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

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}
}
