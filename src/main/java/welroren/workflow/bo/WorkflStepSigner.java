package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.Entity;
import welroren.user.bo.ProfileData;

/**
 * A signer of one template step: a user, group, contact or external person, with the contact data
 * and the mail options for that signer.
 */
public class WorkflStepSigner extends Entity implements ProfileData {
	private static final long serialVersionUID = 20261217001L;
	private Long workflowStepId;
	private Long signerTypeId;
	private Long signerPatternId;
	private Long userIdId;
	private Long userGroupId;
	private String userGroupName;
	private Long contactDirGroupId;
	private Long contactId;
	private Long procurationId;
	private Long providerId;
	private Long inboxPortfolioId;
	private Long signerIndex;
	private String userName;
	private String signerName;
	private String extUserName;
	private String extUserGroup;
	private String externalUserId;
	private String emailAddress;
	private String authEmailAddress;
	private String mobilePhoneNr;
	private String phoneNr;
	private String title;
	private String salutation;
	private String academicDegree;
	private String firstName;
	private String lastName;
	private String companyName;
	private String department;
	private String address;
	private String locale;
	private String language;
	private String mailLanguage;
	private String role;
	private String label;
	private String displayTitle;
	private String recipient;
	private Long recipientType;
	private String workflowStepIdentifier;
	private Long accessFlag;
	private Boolean required;
	private Boolean delegated;
	private Boolean isDelegate;
	private Boolean isSubstitute;
	private String secSignIdName;
	private String mailSender;
	private String mailSubject;
	private String mailText;
	private Boolean isPlaceholder;
	private Boolean external;
	private Boolean procurationDefault;
	private Boolean informSignerToSign;
	private Boolean informSignerAtEnd;
	private Date processedAt;

	private static final String[] attributeNames = {
			"workflowStepId", "signerTypeId", "signerPatternId", "userIdId", "userGroupId",
			"userGroupName", "contactDirGroupId", "contactId", "procurationId", "providerId",
			"inboxPortfolioId", "signerIndex", "userName", "signerName", "extUserName",
			"extUserGroup", "externalUserId", "emailAddress", "authEmailAddress", "mobilePhoneNr",
			"phoneNr", "title", "salutation", "academicDegree", "firstName", "lastName",
			"companyName", "department", "address", "locale", "language", "mailLanguage", "role",
			"label", "displayTitle", "description", "recipient", "recipientType",
			"workflowStepIdentifier", "accessFlag", "required", "delegated", "isDelegate",
			"isSubstitute", "secSignIdName", "mailSender", "mailSubject", "mailText",
			"isPlaceholder", "external", "procurationDefault", "informSignerToSign",
			"informSignerAtEnd", "processedAt" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}

	public Long getSignerTypeId() {
		return signerTypeId;
	}

	public void setSignerTypeId(Long signerTypeId) {
		this.signerTypeId = signerTypeId;
	}

	public Long getSignerPatternId() {
		return signerPatternId;
	}

	public void setSignerPatternId(Long signerPatternId) {
		this.signerPatternId = signerPatternId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public void setUserGroupName(String userGroupName) {
		this.userGroupName = userGroupName;
	}

	public Long getContactDirGroupId() {
		return contactDirGroupId;
	}

	public void setContactDirGroupId(Long contactDirGroupId) {
		this.contactDirGroupId = contactDirGroupId;
	}

	public void setContactId(Long contactId) {
		this.contactId = contactId;
	}

	public void setProcurationId(Long procurationId) {
		this.procurationId = procurationId;
	}

	public Long getProviderId() {
		return providerId;
	}

	public Long getInboxPortfolioId() {
		return inboxPortfolioId;
	}

	public Long getSignerIndex() {
		return signerIndex;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSignerName() {
		return signerName;
	}

	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	public void setExtUserName(String extUserName) {
		this.extUserName = extUserName;
	}

	public void setExtUserGroup(String extUserGroup) {
		this.extUserGroup = extUserGroup;
	}

	public String getExternalUserId() {
		return externalUserId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getAuthEmailAddress() {
		return authEmailAddress;
	}

	public String getMobilePhoneNr() {
		return mobilePhoneNr;
	}

	public void setMobilePhoneNr(String mobilePhoneNr) {
		this.mobilePhoneNr = mobilePhoneNr;
	}

	public String getPhoneNr() {
		return phoneNr;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSalutation() {
		return salutation;
	}

	public String getAcademicDegree() {
		return academicDegree;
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

	public String getCompanyName() {
		return companyName;
	}

	public String getDepartment() {
		return department;
	}

	public String getAddress() {
		return address;
	}

	public String getLocale() {
		return locale;
	}

	public String getLanguage() {
		return language;
	}

	public void setMailLanguage(String mailLanguage) {
		this.mailLanguage = mailLanguage;
	}

	public String getRole() {
		return role;
	}

	public String getLabel() {
		return label;
	}

	public String getDisplayTitle() {
		return displayTitle;
	}

	public String getRecipient() {
		return recipient;
	}

	public Long getRecipientType() {
		return recipientType;
	}

	public String getWorkflowStepIdentifier() {
		return workflowStepIdentifier;
	}

	public Long getAccessFlag() {
		return accessFlag;
	}

	public Boolean getRequired() {
		return required;
	}

	public Boolean getDelegated() {
		return delegated;
	}

	public void setDelegated(Boolean delegated) {
		this.delegated = delegated;
	}

	public Boolean getIsDelegate() {
		return isDelegate;
	}

	public void setIsDelegate(Boolean isDelegate) {
		this.isDelegate = isDelegate;
	}

	public Boolean getIsSubstitute() {
		return isSubstitute;
	}

	public void setIsSubstitute(Boolean isSubstitute) {
		this.isSubstitute = isSubstitute;
	}

	public String getSecSignIdName() {
		return secSignIdName;
	}

	public void setSecSignIdName(String secSignIdName) {
		this.secSignIdName = secSignIdName;
	}

	public void setMailSender(String mailSender) {
		this.mailSender = mailSender;
	}

	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}

	public void setMailText(String mailText) {
		this.mailText = mailText;
	}

	public Boolean getIsPlaceholder() {
		return isPlaceholder;
	}

	public void setIsPlaceholder(Boolean isPlaceholder) {
		this.isPlaceholder = isPlaceholder;
	}

	public Boolean getExternal() {
		return external;
	}

	public void setExternal(Boolean external) {
		this.external = external;
	}

	public Boolean getProcurationDefault() {
		return procurationDefault;
	}

	public void setInformSignerToSign(Boolean informSignerToSign) {
		this.informSignerToSign = informSignerToSign;
	}

	public void setInformSignerAtEnd(Boolean informSignerAtEnd) {
		this.informSignerAtEnd = informSignerAtEnd;
	}

	public Date getProcessedAt() {
		return processedAt;
	}
}
