/*
 * Stores a prompt text for one document type (field) within a document class type of an org, with
 * an active flag. The flag can be read raw through getActive or as a plain boolean through
 * isActive.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A document type prompt of an org for one document class type.
 */
public class DocTypePrompt extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long orgId;
	private Long docClassTypeId;
	private Boolean active;
	/** The document type (field) the prompt is for. */
	private String docType;
	/** The prompt text. */
	private String prompt;

	private static final String[] attributeNames = {
			"orgId", "docClassTypeId", "active", "docType", "prompt" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public void setDocClassTypeId(Long docClassTypeId) {
		this.docClassTypeId = docClassTypeId;
	}

	/**
	 * Null counts as inactive: Boolean.TRUE.equals(null) is false, so a prompt whose flag is null
	 * returns false instead of throwing.
	 */
	public boolean isActive() {
		return Boolean.TRUE.equals(active);
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Long getDocClassTypeId() {
		return docClassTypeId;
	}

	public String getDocType() {
		return docType;
	}

	public void setDocType(String docType) {
		this.docType = docType;
	}

	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}
}
