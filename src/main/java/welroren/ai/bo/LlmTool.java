/*
 * Holds an LlmTool record's orgId and definition string, each with a plain getter and setter,
 * while defAttributes hands Entity the four names name, description, orgId and definition in that
 * order.
 */
package welroren.ai.bo;

import welroren.secsignerext.Entity;

/**
 * Stored llm tool (table LlmTool).
 */
public class LlmTool extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "name", "description", "orgId", "definition" };

	private Long orgId;
	private String definition;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}
}
