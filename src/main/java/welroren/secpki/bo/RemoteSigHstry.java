/*
 * Records one remote signature history entry: the document, the acting user with browser address
 * and agent, the workflow step and action, the provider type and the action type ids. Each of its
 * twenty-three attribute names maps to a same-named field with a getter and setter, none of which
 * converts, checks or copies values. RemSigHstryView presents similar columns under partly
 * different names and types.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored remote sig hstry (table RemoteSigHstry).
 */
public class RemoteSigHstry extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * One array for all instances; lastName and surname are two separate entries, as are mail and
	 * emailAddress, each with its own field.
	 */
	private static final String[] attributeNames = { "documentName", "documentId", "userIdId", "orgId", "ipAddress", "userAgent", "userId", "mail", "processId", "providerTypeId", "workflowAction", "workflowStepId", "actionTypeId", "dateCreated", "remSigActionTypeId", "remSigActionId", "remSigActionIdType", "username", "firstname", "surname", "department", "emailAddress", "lastName" };

	private String documentName;
	private Long documentId;
	/**
	 * userIdId and userId are independent Long fields; setting one leaves the other as it was.
	 */
	private Long userIdId;
	private Long orgId;
	private String ipAddress;
	private String userAgent;
	private Long userId;
	/**
	 * Independent of emailAddress; the two can hold different values, or either can be null.
	 */
	private String mail;
	/**
	 * Held as text, unlike the Long ids around it; no parsing takes place here.
	 */
	private String processId;
	private Long providerTypeId;
	private String workflowAction;
	private Long workflowStepId;
	private Long actionTypeId;
	/**
	 * Stored by reference, and getDateCreated returns that same mutable Date, so changes to it
	 * reach this entry.
	 */
	private Date dateCreated;
	/**
	 * Integer here, while RemSigHstryView uses Long; copying from the view needs intValue, which
	 * keeps only the low 32 bits of a value beyond Integer range.
	 */
	private Integer remSigActionTypeId;
	private Long remSigActionId;
	private Long remSigActionIdType;
	private String username;
	private String firstname;
	/**
	 * Separate from lastName at the end of the field list; the setters never copy one into the
	 * other, so a reader must know which one the writer filled.
	 */
	private String surname;
	private String department;
	private String emailAddress;
	private String lastName;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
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

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public Long getProviderTypeId() {
		return providerTypeId;
	}

	public void setProviderTypeId(Long providerTypeId) {
		this.providerTypeId = providerTypeId;
	}

	public String getWorkflowAction() {
		return workflowAction;
	}

	public void setWorkflowAction(String workflowAction) {
		this.workflowAction = workflowAction;
	}

	public Long getWorkflowStepId() {
		return workflowStepId;
	}

	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}

	public Long getActionTypeId() {
		return actionTypeId;
	}

	public void setActionTypeId(Long actionTypeId) {
		this.actionTypeId = actionTypeId;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Integer getRemSigActionTypeId() {
		return remSigActionTypeId;
	}

	public void setRemSigActionTypeId(Integer remSigActionTypeId) {
		this.remSigActionTypeId = remSigActionTypeId;
	}

	public Long getRemSigActionId() {
		return remSigActionId;
	}

	public void setRemSigActionId(Long remSigActionId) {
		this.remSigActionId = remSigActionId;
	}

	public Long getRemSigActionIdType() {
		return remSigActionIdType;
	}

	public void setRemSigActionIdType(Long remSigActionIdType) {
		this.remSigActionIdType = remSigActionIdType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
}
