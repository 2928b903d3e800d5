/*
 * Holds one signer of a portfolio step. On top of WorkflStepSigner it adds the step, portfolio,
 * template signer, replaced signer, role and external group ids, an external signer's name and
 * secret, an inform token and a set of state flags. The flags are nullable Boolean wrappers.
 * isPreferred turns null into false, while getActive and getAllowSameStep return the raw value, so
 * callers of those two must handle null.
 */
package welroren.workflow.bo;

/**
 * A signer of one portfolio step: the user, group or external person, with contact data and
 * signing state.
 */
public class WflPfStepSigner extends WorkflStepSigner {
	private static final long serialVersionUID = 20261217001L;
	private Long workflPfStepId;
	private Long workflPortfolioId;
	private Long templateSignerId;
	private Long replacedSignerId;
	private Long signerRoleId;
	private Long externalGroupId;
	private String externalSignerName;
	private String externalSecret;
	private String informToken;
	private Boolean preferred;
	private Boolean active;
	private Boolean allowSameStep;
	private Boolean notified;
	private Boolean optional;
	private Boolean rejected;
	private Boolean reminded;
	private Boolean signed;

	/**
	 * Lists 35 attribute names. It mixes the fields declared here with names such as signerName,
	 * emailAddress and signerIndex that this class does not declare itself.
	 */
	private static final String[] attributeNames = {
			"workflPfStepId", "workflPortfolioId", "templateSignerId", "replacedSignerId",
			"signerPatternId", "signerTypeId", "signerRoleId", "userIdId", "userGroupId",
			"contactDirGroupId", "externalGroupId", "secSignIdName", "signerName",
			"externalSignerName", "emailAddress", "authEmailAddress", "mobilePhoneNr", "firstName", "lastName",
			"language", "recipient", "recipientType", "externalSecret", "informToken", "preferred",
			"active", "allowSameStep", "external", "delegated", "notified", "optional", "rejected",
			"reminded", "signed", "signerIndex" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}

	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}

	public Long getWorkflPortfolioId() {
		return workflPortfolioId;
	}

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	public void setTemplateSignerId(Long templateSignerId) {
		this.templateSignerId = templateSignerId;
	}

	public void setReplacedSignerId(Long replacedSignerId) {
		this.replacedSignerId = replacedSignerId;
	}

	public Long getSignerRoleId() {
		return signerRoleId;
	}

	public Long getExternalGroupId() {
		return externalGroupId;
	}

	public String getExternalSignerName() {
		return externalSignerName;
	}

	public void setExternalSignerName(String externalSignerName) {
		this.externalSignerName = externalSignerName;
	}

	public String getExternalSecret() {
		return externalSecret;
	}

	public void setExternalSecret(String externalSecret) {
		this.externalSecret = externalSecret;
	}

	public String getInformToken() {
		return informToken;
	}

	/**
	 * Returns false both when preferred is FALSE and when it is null, so a signer counts as
	 * preferred only on an explicit TRUE.
	 */
	public boolean isPreferred() {
		return Boolean.TRUE.equals(preferred);
	}

	/**
	 * Returns the wrapper as is, so null is a possible third value besides true and false.
	 */
	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getAllowSameStep() {
		return allowSameStep;
	}

	public void setNotified(Boolean notified) {
		this.notified = notified;
	}

	public void setOptional(Boolean optional) {
		this.optional = optional;
	}

	public void setRejected(Boolean rejected) {
		this.rejected = rejected;
	}

	public void setReminded(Boolean reminded) {
		this.reminded = reminded;
	}

	/**
	 * The state flags notified, optional, rejected, reminded and signed have setters only in this
	 * class.
	 */
	public void setSigned(Boolean signed) {
		this.signed = signed;
	}
}
