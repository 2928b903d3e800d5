/*
 * Holds one revoked-certificate row. It stores a serial number as text, the revocation date and a
 * numeric reason code. Its attribute names are listed in the same order as the fields.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored revoked certificate entry of a CRL (table RevokedCertificat).
 */
public class RevokedCertificat extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "serialNumber", "revocationDate", "reason" };

	private String serialNumber;
	private Date revocationDate;
	/**
	 * Boxed, so a missing reason stays null rather than becoming zero.
	 */
	private Integer reason;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Date getRevocationDate() {
		return revocationDate;
	}

	public void setRevocationDate(Date revocationDate) {
		this.revocationDate = revocationDate;
	}

	public Integer getReason() {
		return reason;
	}

	public void setReason(Integer reason) {
		this.reason = reason;
	}
}
