/*
 * Holds one ChatbotTool record whose chatbotId and llmToolId tie it to other records, with
 * settings carried as free text. defAttributes reports the seven attribute names in field order.
 * The accessors only store and return values, with no checks.
 */
package welroren.ai.bo;

import welroren.secsignerext.Entity;

/**
 * Stored chatbot tool (table ChatbotTool).
 */
public class ChatbotTool extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * The order matches the fields. orgId, fieldType, llmProviderId, llmToolId and name repeat
	 * attributes that Chatbot also lists.
	 */
	private static final String[] attributeNames = { "chatbotId", "llmToolId", "settings", "orgId", "fieldType", "llmProviderId", "name" };

	private Long chatbotId;
	private Long llmToolId;
	/**
	 * Kept as unparsed text; any structure inside it is left to the code that reads it.
	 */
	private String settings;
	private Long orgId;
	private Integer fieldType;
	private Long llmProviderId;
	private String name;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getChatbotId() {
		return chatbotId;
	}

	public void setChatbotId(Long chatbotId) {
		this.chatbotId = chatbotId;
	}

	public Long getLlmToolId() {
		return llmToolId;
	}

	public void setLlmToolId(Long llmToolId) {
		this.llmToolId = llmToolId;
	}

	public String getSettings() {
		return settings;
	}

	public void setSettings(String settings) {
		this.settings = settings;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Integer getFieldType() {
		return fieldType;
	}

	public void setFieldType(Integer fieldType) {
		this.fieldType = fieldType;
	}

	public Long getLlmProviderId() {
		return llmProviderId;
	}

	public void setLlmProviderId(Long llmProviderId) {
		this.llmProviderId = llmProviderId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
