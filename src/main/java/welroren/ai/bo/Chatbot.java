/*
 * Carries one Chatbot record as plain nullable fields, each with a getter and setter, and hands
 * Entity its fourteen attribute names through defAttributes. No method validates, converts or
 * links values, so ids such as orgId, userId, llmProviderId and llmToolId stay bare Long numbers
 * rather than loaded objects.
 */
package welroren.ai.bo;

import welroren.secsignerext.Entity;

/**
 * Stored chatbot (table Chatbot).
 */
public class Chatbot extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * There is one entry per field below, in declaration order. defAttributes returns this shared
	 * static array itself, not a copy.
	 */
	private static final String[] attributeNames = { "apiToken", "orgId", "disableWelcomeMsg", "generateWelcomeMsg", "welcomeMessage", "systemPrompt", "temperature", "llmProviderId", "tools", "userId", "active", "llmToolId", "fieldType", "name" };

	private String apiToken;
	/**
	 * Ids are Long objects. Compare them with equals, because == on Long matches by value only
	 * inside the cached range -128 to 127.
	 */
	private Long orgId;
	/**
	 * This Boolean and the ones in generateWelcomeMsg and active may be null. Unboxing one
	 * directly in a condition throws NullPointerException, so test it with
	 * Boolean.TRUE.equals(...).
	 */
	private Boolean disableWelcomeMsg;
	private Boolean generateWelcomeMsg;
	private String welcomeMessage;
	private String systemPrompt;
	/**
	 * Kept as free text; nothing in this class parses it or checks its range, whereas Prompt holds
	 * temperature as an Integer.
	 */
	private String temperature;
	private Long llmProviderId;
	private String tools;
	private Long userId;
	private Boolean active;
	private Long llmToolId;
	private Integer fieldType;
	private String name;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getApiToken() {
		return apiToken;
	}

	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean isDisableWelcomeMsg() {
		return disableWelcomeMsg;
	}

	public void setDisableWelcomeMsg(Boolean disableWelcomeMsg) {
		this.disableWelcomeMsg = disableWelcomeMsg;
	}

	public Boolean isGenerateWelcomeMsg() {
		return generateWelcomeMsg;
	}

	public void setGenerateWelcomeMsg(Boolean generateWelcomeMsg) {
		this.generateWelcomeMsg = generateWelcomeMsg;
	}

	public String getWelcomeMessage() {
		return welcomeMessage;
	}

	public void setWelcomeMessage(String welcomeMessage) {
		this.welcomeMessage = welcomeMessage;
	}

	public String getSystemPrompt() {
		return systemPrompt;
	}

	public void setSystemPrompt(String systemPrompt) {
		this.systemPrompt = systemPrompt;
	}

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public Long getLlmProviderId() {
		return llmProviderId;
	}

	public void setLlmProviderId(Long llmProviderId) {
		this.llmProviderId = llmProviderId;
	}

	public String getTools() {
		return tools;
	}

	public void setTools(String tools) {
		this.tools = tools;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Long getLlmToolId() {
		return llmToolId;
	}

	public void setLlmToolId(Long llmToolId) {
		this.llmToolId = llmToolId;
	}

	public Integer getFieldType() {
		return fieldType;
	}

	public void setFieldType(Integer fieldType) {
		this.fieldType = fieldType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
