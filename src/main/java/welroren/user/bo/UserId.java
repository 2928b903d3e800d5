/*
 * Holds one user id record of four attributes, plus a transient Person and a transient list of
 * certificates that are set separately.
 */
package welroren.user.bo;

import java.util.ArrayList;
import java.util.List;

import welroren.secsignerext.Entity;

/**
 * Stored user id (table UserId).
 */
public class UserId extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "userIdTypeId", "personId", "name" };

	private Long orgId;
	private Long userIdTypeId;
	private Long personId;
	/** The user's person, when loaded; not a column. */
	private transient Person person;
	/**
	 * Starts as an empty list and is not among the attribute names; setUserCertificates keeps the
	 * caller's list itself, so later changes to it show here.
	 */
	private transient List<UserCertificate> userCertificates = new ArrayList<>();

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getUserIdTypeId() {
		return userIdTypeId;
	}

	public void setUserIdTypeId(Long userIdTypeId) {
		this.userIdTypeId = userIdTypeId;
	}

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	public Person getPerson() {
		return person;
	}

	/**
	 * Stores only the object; personId is not updated from it, so a caller setting both must keep
	 * them in step.
	 */
	public void setPerson(Person person) {
		this.person = person;
	}

	public List<UserCertificate> getUserCertificates() {
		return userCertificates;
	}

	public void setUserCertificates(List<UserCertificate> userCertificates) {
		this.userCertificates = userCertificates;
	}
}
