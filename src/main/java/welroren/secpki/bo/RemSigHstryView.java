/*
 * Carries one row of the remote signature history list as a flat bean: identity, organization,
 * workflow, identification and SMS columns side by side in thirty nullable fields. Each of the
 * thirty names that defAttributes reports has a field spelled the same way and a getter and setter
 * pair, in the same order as the list. No accessor converts, checks or copies anything; every
 * setter stores its argument as given, null included, and every getter returns it unchanged.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * An entry of the remote signature history as the list shows it (view RemSigHstryView over RemoteSigHstry).
 */
public class RemSigHstryView extends Entity {

	/**
	 * Only matters when instances go through Java serialization: a stream written under a
	 * different value fails to read back with InvalidClassException, so changing it rejects
	 * previously serialized entries.
	 */
	private static final long serialVersionUID = 20260101001L;

	/**
	 * defAttributes returns this very array to every instance, not a copy, so writing into it
	 * would change the names all RemSigHstryView objects report; spelling follows the fields
	 * exactly, e.g. lastname in lower case where RemoteSigHstry uses lastName.
	 */
	private static final String[] attributeNames = { "remSigActionTypeId", "department", "remSigProvTypeId", "firstname", "dateCreated", "emailAddress", "lastname", "username", "userIdId", "orgId", "shortname", "browserIpAddr", "identStatus", "documentName", "identificationType", "browserUserAgent", "portfolioId", "wflActionTypeId", "workflowStepId", "usedSoftkeyId", "status", "smsCount", "actionTypeDesc", "signatureType", "actionTypeId", "sealId", "identVerifyState", "smsStatus", "workflowAction", "value" };

	/**
	 * Held as Long, whereas RemoteSigHstry keeps its remSigActionTypeId as Integer, so moving a
	 * value between the two needs an explicit intValue or longValue conversion.
	 */
	private Long remSigActionTypeId;
	private String department;
	private Long remSigProvTypeId;
	private String firstname;
	private Date dateCreated;
	private String emailAddress;
	private String lastname;
	private String username;
	private Long userIdId;
	private Long orgId;
	private String shortname;
	private String browserIpAddr;
	/**
	 * A String here, while RemSigProvAccnt keeps identStatus as an Integer, so the two cannot be
	 * assigned to one another directly.
	 */
	private String identStatus;
	private String documentName;
	private String identificationType;
	private String browserUserAgent;
	private Long portfolioId;
	/**
	 * One of three separate action type ids, next to remSigActionTypeId and actionTypeId; each has
	 * its own setter and none is derived from another.
	 */
	private Long wflActionTypeId;
	private Long workflowStepId;
	private Long usedSoftkeyId;
	private String status;
	/**
	 * Boxed, so null means no count was set; unboxing that null into an int throws
	 * NullPointerException.
	 */
	private Integer smsCount;
	private String actionTypeDesc;
	private String signatureType;
	private Long actionTypeId;
	private Long sealId;
	private String identVerifyState;
	private String smsStatus;
	private String workflowAction;
	private String value;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getRemSigActionTypeId() {
		return remSigActionTypeId;
	}

	public void setRemSigActionTypeId(Long remSigActionTypeId) {
		this.remSigActionTypeId = remSigActionTypeId;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public Long getRemSigProvTypeId() {
		return remSigProvTypeId;
	}

	public void setRemSigProvTypeId(Long remSigProvTypeId) {
		this.remSigProvTypeId = remSigProvTypeId;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	/**
	 * Returns the stored Date object itself; Date is mutable, so calling setTime on the result
	 * changes this entry too.
	 */
	public Date getDateCreated() {
		return dateCreated;
	}

	/**
	 * Keeps the caller's reference rather than a copy, so later changes the caller makes to that
	 * Date show up here.
	 */
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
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

	public String getShortname() {
		return shortname;
	}

	public void setShortname(String shortname) {
		this.shortname = shortname;
	}

	public String getBrowserIpAddr() {
		return browserIpAddr;
	}

	public void setBrowserIpAddr(String browserIpAddr) {
		this.browserIpAddr = browserIpAddr;
	}

	public String getIdentStatus() {
		return identStatus;
	}

	public void setIdentStatus(String identStatus) {
		this.identStatus = identStatus;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public String getIdentificationType() {
		return identificationType;
	}

	public void setIdentificationType(String identificationType) {
		this.identificationType = identificationType;
	}

	public String getBrowserUserAgent() {
		return browserUserAgent;
	}

	public void setBrowserUserAgent(String browserUserAgent) {
		this.browserUserAgent = browserUserAgent;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getWflActionTypeId() {
		return wflActionTypeId;
	}

	public void setWflActionTypeId(Long wflActionTypeId) {
		this.wflActionTypeId = wflActionTypeId;
	}

	public Long getWorkflowStepId() {
		return workflowStepId;
	}

	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}

	public Long getUsedSoftkeyId() {
		return usedSoftkeyId;
	}

	public void setUsedSoftkeyId(Long usedSoftkeyId) {
		this.usedSoftkeyId = usedSoftkeyId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Integer getSmsCount() {
		return smsCount;
	}

	public void setSmsCount(Integer smsCount) {
		this.smsCount = smsCount;
	}

	public String getActionTypeDesc() {
		return actionTypeDesc;
	}

	public void setActionTypeDesc(String actionTypeDesc) {
		this.actionTypeDesc = actionTypeDesc;
	}

	public String getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(String signatureType) {
		this.signatureType = signatureType;
	}

	public Long getActionTypeId() {
		return actionTypeId;
	}

	public void setActionTypeId(Long actionTypeId) {
		this.actionTypeId = actionTypeId;
	}

	public Long getSealId() {
		return sealId;
	}

	public void setSealId(Long sealId) {
		this.sealId = sealId;
	}

	public String getIdentVerifyState() {
		return identVerifyState;
	}

	public void setIdentVerifyState(String identVerifyState) {
		this.identVerifyState = identVerifyState;
	}

	public String getSmsStatus() {
		return smsStatus;
	}

	public void setSmsStatus(String smsStatus) {
		this.smsStatus = smsStatus;
	}

	public String getWorkflowAction() {
		return workflowAction;
	}

	public void setWorkflowAction(String workflowAction) {
		this.workflowAction = workflowAction;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
