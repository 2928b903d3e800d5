package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * One entry of a portfolio's history: what happened at which step, by whom, with the portfolio
 * status and signer details at that time.
 */
public class WorkflowHistory extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long orgId;
	private Long workflPortfolioId;
	private Long workflPfStepId;
	private Long workflowTemplateId;
	private Long workflowContextId;
	private String workflowContxtName;
	private String transactionId;
	private Long statusId;
	private String statusMessage;
	private Long actionTypeId;
	private Long accessTypeId;
	private Long sigApprovalTypeId;
	private Long action;
	private String note;
	private String changeInfo;
	private String clientIpAddr;
	private String clientAgent;
	private Long port;
	private Long userId;
	private String userLogin;
	private String userName;
	private String firstName;
	private String lastName;
	private Boolean externalSigner;
	private Long signerCategory;
	private Long signerTypeId;
	private Long signerPatternId;
	private Long firstSignerChangeId;
	private Long secondSignerChangeId;
	private Long firstStepChangeId;
	private Long secondStepChangeId;
	private Date idUseDate;
	private Long idUseType;
	private String groupKey;
	private String authId;
	private String authPhone;
	private String referenceSource;
	private String referenceTarget;
	private String referenceValue;
	private String signAuthId;
	private String signAuthName;
	private String signAuthPhone;
	private Long signAuthType;
	private String signCertGivenName;
	private String signCertIssuer;
	private String signCertOrganization;
	private String signCertSerialNumber;
	private String signCertSurname;
	private String viewAuthId;
	private String viewAuthName;
	private String viewAuthPhone;
	private Long viewAuthType;
	private String viewCertGivenName;
	private String viewCertIssuer;
	private String viewCertOrganization;
	private String viewCertSerialNumber;
	private String viewCertSurname;
	private String secSignIdValue;
	private String approverEmail;
	private String approverMobile;
	private String loginName;
	private String signerName;
	private String signerEmail;
	private String signerMobile;
	private String signerRole;
	private Integer signerIndex;
	private Boolean signerRequired;
	private Boolean signerDelegated;
	private Date signerProcessedAt;
	private String userEmail;
	private String userPhoneNumber;
	private String signerIpAddress;
	private String signerBrowserAgent;
	private String approverIpAddress;
	private String approverBrowserAgent;

	private static final String[] attributeNames = {
			"orgId", "workflPortfolioId", "workflPfStepId", "workflowTemplateId",
			"workflowContextId", "workflowContxtName", "transactionId", "statusId", "statusMessage",
			"actionTypeId", "accessTypeId", "sigApprovalTypeId", "action", "note",
			"changeInfo", "clientIpAddr", "clientAgent", "port", "modifiedBy", "dateCreated",
			"userId", "userLogin", "userName", "firstName", "lastName", "externalSigner",
			"signerCategory", "signerTypeId", "signerPatternId", "firstSignerChangeId",
			"secondSignerChangeId", "firstStepChangeId", "secondStepChangeId", "idUseDate",
			"idUseType", "groupKey", "authId", "authPhone", "referenceSource", "referenceTarget",
			"referenceValue", "signAuthId", "signAuthName", "signAuthPhone", "signAuthType",
			"signCertGivenName", "signCertIssuer", "signCertOrganization", "signCertSerialNumber",
			"signCertSurname", "viewAuthId", "viewAuthName", "viewAuthPhone", "viewAuthType",
			"viewCertGivenName", "viewCertIssuer", "viewCertOrganization", "viewCertSerialNumber",
			"viewCertSurname", "secSignIdValue", "approverEmail", "approverMobile", "loginName",
			"signerName", "signerEmail", "signerMobile", "signerRole", "signerIndex",
			"signerRequired", "signerDelegated", "signerProcessedAt", "userEmail", "userPhoneNumber",
			"signerIpAddress", "signerBrowserAgent", "approverIpAddress", "approverBrowserAgent" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	@Override
	public Date getDateCreated() {
		return (Date) super.getDateCreated();
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getWorkflPortfolioId() {
		return workflPortfolioId;
	}

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}

	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}

	public void setWorkflowTemplateId(Long workflowTemplateId) {
		this.workflowTemplateId = workflowTemplateId;
	}

	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}

	public void setWorkflowContxtName(String workflowContxtName) {
		this.workflowContxtName = workflowContxtName;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public Long getStatusId() {
		return statusId;
	}

	public void setStatusId(Long statusId) {
		this.statusId = statusId;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public Long getActionTypeId() {
		return actionTypeId;
	}

	public void setActionTypeId(Long actionTypeId) {
		this.actionTypeId = actionTypeId;
	}

	/** The action index is the history's action: the chosen action type (see {@link #getAction}). */
	public void setActionIndex(Long actionIndex) {
		this.action = actionIndex;
	}

	public void setAccessTypeId(Long accessTypeId) {
		this.accessTypeId = accessTypeId;
	}

	public void setSigApprovalTypeId(Long sigApprovalTypeId) {
		this.sigApprovalTypeId = sigApprovalTypeId;
	}

	public Long getAction() {
		return action;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setChangeInfo(String changeInfo) {
		this.changeInfo = changeInfo;
	}

	public String getClientIpAddr() {
		return clientIpAddr;
	}

	public void setClientIpAddr(String clientIpAddr) {
		this.clientIpAddr = clientIpAddr;
	}

	public String getClientAgent() {
		return clientAgent;
	}

	public void setPort(Long port) {
		this.port = port;
	}

	public Long getUserId() {
		return userId;
	}

	public String getUserLogin() {
		return userLogin;
	}

	public String getUserName() {
		return userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public Boolean getExternalSigner() {
		return externalSigner;
	}

	public Long getSignerCategory() {
		return signerCategory;
	}

	public Long getSignerTypeId() {
		return signerTypeId;
	}

	public Long getSignerPatternId() {
		return signerPatternId;
	}

	public Long getFirstSignerChangeId() {
		return firstSignerChangeId;
	}

	public void setFirstSignerChangeId(Long firstSignerChangeId) {
		this.firstSignerChangeId = firstSignerChangeId;
	}

	public Long getSecondSignerChangeId() {
		return secondSignerChangeId;
	}

	public void setSecondSignerChangeId(Long secondSignerChangeId) {
		this.secondSignerChangeId = secondSignerChangeId;
	}

	public Long getFirstStepChangeId() {
		return firstStepChangeId;
	}

	public void setFirstStepChangeId(Long firstStepChangeId) {
		this.firstStepChangeId = firstStepChangeId;
	}

	public Long getSecondStepChangeId() {
		return secondStepChangeId;
	}

	public void setSecondStepChangeId(Long secondStepChangeId) {
		this.secondStepChangeId = secondStepChangeId;
	}

	public Date getIdUseDate() {
		return idUseDate;
	}

	public Long getIdUseType() {
		return idUseType;
	}

	public String getGroupKey() {
		return groupKey;
	}

	public void setGroupKey(String groupKey) {
		this.groupKey = groupKey;
	}

	public String getAuthId() {
		return authId;
	}

	public String getAuthPhone() {
		return authPhone;
	}

	public String getReferenceSource() {
		return referenceSource;
	}

	public String getReferenceTarget() {
		return referenceTarget;
	}

	public String getReferenceValue() {
		return referenceValue;
	}

	public String getSignAuthId() {
		return signAuthId;
	}

	public String getSignAuthName() {
		return signAuthName;
	}

	public String getSignAuthPhone() {
		return signAuthPhone;
	}

	public Long getSignAuthType() {
		return signAuthType;
	}

	public String getSignCertGivenName() {
		return signCertGivenName;
	}

	public String getSignCertIssuer() {
		return signCertIssuer;
	}

	public String getSignCertOrganization() {
		return signCertOrganization;
	}

	public String getSignCertSerialNumber() {
		return signCertSerialNumber;
	}

	public String getSignCertSurname() {
		return signCertSurname;
	}

	public String getViewAuthId() {
		return viewAuthId;
	}

	public String getViewAuthName() {
		return viewAuthName;
	}

	public String getViewAuthPhone() {
		return viewAuthPhone;
	}

	public Long getViewAuthType() {
		return viewAuthType;
	}

	public String getViewCertGivenName() {
		return viewCertGivenName;
	}

	public String getViewCertIssuer() {
		return viewCertIssuer;
	}

	public String getViewCertOrganization() {
		return viewCertOrganization;
	}

	public String getViewCertSerialNumber() {
		return viewCertSerialNumber;
	}

	public String getViewCertSurname() {
		return viewCertSurname;
	}

	public void setSecSignIdValue(String secSignIdValue) {
		this.secSignIdValue = secSignIdValue;
	}

	public void setApproverEmail(String approverEmail) {
		this.approverEmail = approverEmail;
	}

	public void setApproverMobile(String approverMobile) {
		this.approverMobile = approverMobile;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	public void setSignerEmail(String signerEmail) {
		this.signerEmail = signerEmail;
	}

	public void setSignerMobile(String signerMobile) {
		this.signerMobile = signerMobile;
	}

	public void setSignerRole(String signerRole) {
		this.signerRole = signerRole;
	}

	public void setSignerTypeId(Long signerTypeId) {
		this.signerTypeId = signerTypeId;
	}

	public void setSignerIndex(Integer signerIndex) {
		this.signerIndex = signerIndex;
	}

	public void setSignerRequired(Boolean signerRequired) {
		this.signerRequired = signerRequired;
	}

	public void setSignerDelegated(Boolean signerDelegated) {
		this.signerDelegated = signerDelegated;
	}

	public void setSignerProcessedAt(Date signerProcessedAt) {
		this.signerProcessedAt = signerProcessedAt;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setIdUseType(Long idUseType) {
		this.idUseType = idUseType;
	}

	public void setReferenceSource(String referenceSource) {
		this.referenceSource = referenceSource;
	}

	public void setReferenceTarget(String referenceTarget) {
		this.referenceTarget = referenceTarget;
	}

	public void setReferenceValue(String referenceValue) {
		this.referenceValue = referenceValue;
	}

	public void setViewAuthId(String viewAuthId) {
		this.viewAuthId = viewAuthId;
	}

	public void setViewAuthName(String viewAuthName) {
		this.viewAuthName = viewAuthName;
	}

	public void setViewAuthPhone(String viewAuthPhone) {
		this.viewAuthPhone = viewAuthPhone;
	}

	public void setViewAuthType(Long viewAuthType) {
		this.viewAuthType = viewAuthType;
	}

	public void setSignAuthId(String signAuthId) {
		this.signAuthId = signAuthId;
	}

	public void setSignAuthName(String signAuthName) {
		this.signAuthName = signAuthName;
	}

	public void setSignAuthPhone(String signAuthPhone) {
		this.signAuthPhone = signAuthPhone;
	}

	public void setSignAuthType(Long signAuthType) {
		this.signAuthType = signAuthType;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public void setUserPhoneNumber(String userPhoneNumber) {
		this.userPhoneNumber = userPhoneNumber;
	}

	public void setSignerIpAddress(String signerIpAddress) {
		this.signerIpAddress = signerIpAddress;
	}

	public void setSignerBrowserAgent(String signerBrowserAgent) {
		this.signerBrowserAgent = signerBrowserAgent;
	}

	public void setApproverIpAddress(String approverIpAddress) {
		this.approverIpAddress = approverIpAddress;
	}

	public void setApproverBrowserAgent(String approverBrowserAgent) {
		this.approverBrowserAgent = approverBrowserAgent;
	}
}
