/*
 * Carries one SmartcardProfile record: pinLetterId, registrationAuthorityId, identifier and orgId,
 * each kept as passed by a plain getter and setter. defAttributes returns those four names in
 * declaration order from a static array shared by all instances.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;

/**
 * Stored smartcard profile (table SmartcardProfile).
 */
public class SmartcardProfile extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "pinLetterId", "registrationAuthorityId", "identifier", "orgId" };

	/**
	 * The three ids are boxed Longs, null until set.
	 */
	private Long pinLetterId;
	private Long registrationAuthorityId;
	private String identifier;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		// Returns that array itself, not a copy.
		return attributeNames;
	}

	public Long getPinLetterId() {
		return pinLetterId;
	}

	public void setPinLetterId(Long pinLetterId) {
		this.pinLetterId = pinLetterId;
	}

	public Long getRegistrationAuthorityId() {
		return registrationAuthorityId;
	}

	public void setRegistrationAuthorityId(Long registrationAuthorityId) {
		this.registrationAuthorityId = registrationAuthorityId;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
