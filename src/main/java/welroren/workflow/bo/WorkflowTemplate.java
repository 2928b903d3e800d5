/*
 * Carries a template's org, context, permalink configuration, owner, contact fields and signing
 * flags. Setters exist only for the org, the permalink configuration, the deleted mark and
 * signer-name replacement. defAttributes lists the attribute names, including name, description
 * and createdBy, which this class does not declare.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A workflow template of an org: name, context, owner, creator, permalink configuration and the signing
 * options portfolios take from it.
 */
public class WorkflowTemplate extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long orgId;
	private String shortName;
	private String note;
	private Long workflowContextId;
	private Long permalinkConfId;
	private Long ownerId;
	private String contactFields;
	/**
	 * These three signing options are Boolean objects, so each may be null besides true or false.
	 */
	private Boolean signerAreOrdered;
	private Boolean sigPosBySigner;
	private Boolean sigPosByWorkflowUser;
	/**
	 * The deleted mark is a Boolean too, so readers must decide what a null value means.
	 */
	private Boolean deleted;
	private Boolean replaceSignerName;

	/**
	 * The array is shared by all instances and handed out as is by defAttributes, so callers must
	 * not change it.
	 */
	private static final String[] attributeNames = {
			"orgId", "name", "shortName", "description", "note", "workflowContextId",
			"permalinkConfId", "ownerId", "contactFields", "signerAreOrdered", "sigPosBySigner",
			"sigPosByWorkflowUser", "deleted", "replaceSignerName", "createdBy" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getShortName() {
		return shortName;
	}

	public String getNote() {
		return note;
	}

	public Long getWorkflowContextId() {
		return workflowContextId;
	}

	public void setPermalinkConfId(Long permalinkConfId) {
		this.permalinkConfId = permalinkConfId;
	}

	public Long getPermalinkConfId() {
		return permalinkConfId;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public String getContactFields() {
		return contactFields;
	}

	public Boolean getSignerAreOrdered() {
		return signerAreOrdered;
	}

	public Boolean getSigPosBySigner() {
		return sigPosBySigner;
	}

	public Boolean getSigPosByWorkflowUser() {
		return sigPosByWorkflowUser;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	/** Whether signers added to steps of this template are named by the resolved user instead of the given name. */
	public Boolean getReplaceSignerName() {
		return replaceSignerName;
	}

	public void setReplaceSignerName(Boolean replaceSignerName) {
		this.replaceSignerName = replaceSignerName;
	}
}
