/*
 * Carries one CrtProfExtKeyUsg record: oid, oidString and certProfileId, each with a plain getter
 * and setter, plus defAttributes, which returns those three names in declaration order.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;

/**
 * Stored crt prof ext key usg (table CrtProfExtKeyUsg).
 */
public class CrtProfExtKeyUsg extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "oid", "oidString", "certProfileId" };

	private String oid;
	private String oidString;
	private Long certProfileId;

	@Override
	public String[] defAttributes() {
		// Hands out the shared static array itself, so writing into it changes the list for every
		// instance.
		return attributeNames;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getOidString() {
		return oidString;
	}

	public void setOidString(String oidString) {
		this.oidString = oidString;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}
}
