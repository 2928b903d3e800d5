package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored sign up invite (table SignUpInvite).
 */
public class SignUpInvite extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "dateCreated", "secret", "email", "configId", "orgId", "signUpConfigId", "otp", "state", "idColumn", "dateModified", "secAdminId", "userOriginTypeId", "firstName", "phoneNo", "lastName", "originTypeId" };

	private String secret;
	private String email;
	private Long configId;
	private Long orgId;
	private Long signUpConfigId;
	private String otp;
	private Long state;
	private String idColumn;
	private Date dateModified;
	private Long secAdminId;
	private Long userOriginTypeId;
	private String firstName;
	private String phoneNo;
	private String lastName;
	private Long originTypeId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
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

	public String getOtp() {
		return otp;
	}

	public void setOtp(String otp) {
		this.otp = otp;
	}

	public Long getState() {
		return state;
	}

	public void setState(Long state) {
		this.state = state;
	}

	public String getIdColumn() {
		return idColumn;
	}

	public void setIdColumn(String idColumn) {
		this.idColumn = idColumn;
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

	public Long getUserOriginTypeId() {
		return userOriginTypeId;
	}

	public void setUserOriginTypeId(Long userOriginTypeId) {
		this.userOriginTypeId = userOriginTypeId;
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
