/*
 * Holds one contingent record of eight stored attributes: an admin value, org, tenant and person
 * ids, a creation date, a confirmation flag and an invite code.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored user contingent (table UserContingent).
 */
public class UserContingent extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "admin", "orgId", "dateCreated", "createdBy", "confirmRequired", "invitecode", "tenantId", "personId" };

	private Long admin;
	private Long orgId;
	/**
	 * getDateCreated returns this Date itself and setDateCreated keeps the caller's object, so
	 * later changes to it show here.
	 */
	private Date dateCreated;
	/**
	 * A Boolean wrapper, null when unset; unboxing it directly throws NullPointerException in that
	 * case.
	 */
	private Boolean confirmRequired;
	/**
	 * Stored and returned exactly as given; no format, length or uniqueness check is done in this
	 * class.
	 */
	private String invitecode;
	private Long tenantId;
	private Long personId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getAdmin() {
		return admin;
	}

	public void setAdmin(Long admin) {
		this.admin = admin;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Boolean getConfirmRequired() {
		return confirmRequired;
	}

	public void setConfirmRequired(Boolean confirmRequired) {
		this.confirmRequired = confirmRequired;
	}

	public String getInvitecode() {
		return invitecode;
	}

	public void setInvitecode(String invitecode) {
		this.invitecode = invitecode;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
	}
}
