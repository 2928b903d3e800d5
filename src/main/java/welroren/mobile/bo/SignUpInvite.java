/*
 * Holds one SignUpInvite row as a mutable bean: sixteen nullable fields, each read and written
 * unchanged by its own getter and setter, plus a static name list that defAttributes hands to the
 * Entity base class. No setter checks or converts its value, so null, empty or duplicate values
 * pass straight through to whatever stores the bean.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored sign up invite (table SignUpInvite).
 */
public class SignUpInvite extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Each entry matches a field name below, so a new field needs its name added here as well or
	 * defAttributes will not report it. The array is static and shared by every instance.
	 */
	private static final String[] attributeNames = { "email", "dateCreated", "secret", "configId", "orgId", "signUpConfigId", "state", "dateModified", "secAdminId", "otp", "userOriginTypeId", "idColumn", "firstName", "phoneNo", "lastName", "originTypeId" };

	private String email;
	private Date dateCreated;
	private String secret;
	private Long configId;
	private Long orgId;
	private Long signUpConfigId;
	/**
	 * state is a plain Long, and this class gives its values no meaning or range.
	 */
	private Long state;
	private Date dateModified;
	private Long secAdminId;
	private String otp;
	private Long userOriginTypeId;
	private String idColumn;
	private String firstName;
	private String phoneNo;
	private String lastName;
	private Long originTypeId;

	@Override
	public String[] defAttributes() {
		// Returns the shared array itself, not a copy, so writing into the result changes it for
		// every SignUpInvite.
		return attributeNames;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Date is mutable and is returned as the same object, so changing it alters this bean's
	 * dateCreated too; the same holds for dateModified.
	 */
	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public Long getConfigId() {
		return configId;
	}

	public void setConfigId(Long configId) {
		this.configId = configId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getSignUpConfigId() {
		return signUpConfigId;
	}

	public void setSignUpConfigId(Long signUpConfigId) {
		this.signUpConfigId = signUpConfigId;
	}

	public Long getState() {
		return state;
	}

	public void setState(Long state) {
		this.state = state;
	}

	public Date getDateModified() {
		return dateModified;
	}

	public void setDateModified(Date dateModified) {
		this.dateModified = dateModified;
	}

	public Long getSecAdminId() {
		return secAdminId;
	}

	public void setSecAdminId(Long secAdminId) {
		this.secAdminId = secAdminId;
	}

	public String getOtp() {
		return otp;
	}

	public void setOtp(String otp) {
		this.otp = otp;
	}

	public Long getUserOriginTypeId() {
		return userOriginTypeId;
	}

	public void setUserOriginTypeId(Long userOriginTypeId) {
		this.userOriginTypeId = userOriginTypeId;
	}

	public String getIdColumn() {
		return idColumn;
	}

	public void setIdColumn(String idColumn) {
		this.idColumn = idColumn;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public Long getOriginTypeId() {
		return originTypeId;
	}

	public void setOriginTypeId(Long originTypeId) {
		this.originTypeId = originTypeId;
	}
}
