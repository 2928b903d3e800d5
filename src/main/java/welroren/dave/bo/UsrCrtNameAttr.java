/*
 * Stores one name attribute of a user certificate: an oid with its value and a numeric name type.
 * It is tied to a certificate by serial number and issuer id. The five names in attributeNames
 * match the fields, and each field has a plain getter and setter.
 */
package welroren.dave.bo;

import welroren.secsignerext.Entity;

/**
 * Stored usr crt name attr (table UsrCrtNameAttr).
 */
public class UsrCrtNameAttr extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "serialNumber", "ocspCertIdIssuerId", "nameType", "oid", "value" };

	private String serialNumber;
	private Long ocspCertIdIssuerId;
	/**
	 * The class puts no range on nameType, and because it is a Long it may be null.
	 */
	private Long nameType;
	private String oid;
	private String value;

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

	public Long getOcspCertIdIssuerId() {
		return ocspCertIdIssuerId;
	}

	public void setOcspCertIdIssuerId(Long ocspCertIdIssuerId) {
		this.ocspCertIdIssuerId = ocspCertIdIssuerId;
	}

	public Long getNameType() {
		return nameType;
	}

	public void setNameType(Long nameType) {
		this.nameType = nameType;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
