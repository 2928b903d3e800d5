package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored ident verify hstry (table IdentVerifyHstry).
 */
public class IdentVerifyHstry extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "userIdId", "orgId", "userId", "status", "accountId", "dateCreated", "emailAddress", "firstName", "lastName" };

	private Long userIdId;
	private Long orgId;
	private Long userId;
	private Integer status;
	private Long accountId;
	private Date dateCreated;
	private String emailAddress;
	private String firstName;
	private String lastName;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
}
