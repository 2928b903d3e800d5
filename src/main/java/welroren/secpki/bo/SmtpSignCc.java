/*
 * Holds one stored copy address for an organisation together with an on/off flag, and the setters
 * store every value as given.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored smtp sign cc (table SmtpSignCc).
 */
public class SmtpSignCc extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "address", "orgId", "enabled" };

	private String address;
	private Long orgId;
	/**
	 * This is a Boolean wrapper, so isEnabled can return null, and using that result directly as
	 * an if condition then throws NullPointerException.
	 */
	private Boolean enabled;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
}
