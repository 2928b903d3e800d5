/*
 * Holds one PrmptRespMessage record: a promptId, an index, content bytes and an Integer roleType,
 * in the same layout as PromptMessage. PromptRoleType.Role.getId() yields Integers from 1 (SYSTEM)
 * to 4 (TOOL), the type this roleType field takes.
 */
package welroren.ai.bo;

import welroren.secsignerext.Entity;

/**
 * Stored prmpt resp message (table PrmptRespMessage).
 */
public class PrmptRespMessage extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "promptId", "index", "content", "roleType" };

	private Long promptId;
	/**
	 * A nullable Long; compare or sort it with equals or compareTo, not ==.
	 */
	private Long index;
	private byte[] content;
	private Integer roleType;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getPromptId() {
		return promptId;
	}

	public void setPromptId(Long promptId) {
		this.promptId = promptId;
	}

	public Long getIndex() {
		return index;
	}

	public void setIndex(Long index) {
		this.index = index;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public Integer getRoleType() {
		return roleType;
	}

	public void setRoleType(Integer roleType) {
		this.roleType = roleType;
	}
}
