/*
 * Holds one Prompt record: orgId and userId, the llmProviderId, a streaming flag, an Integer
 * temperature, a responseFormat string and a chatMessageId. defAttributes reports these seven
 * names in field order, and no method checks or converts values.
 */
package welroren.ai.bo;

import welroren.secsignerext.Entity;

/**
 * Stored prompt (table Prompt).
 */
public class Prompt extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "userId", "llmProviderId", "streaming", "temperature", "responseFormat", "chatMessageId" };

	private Long orgId;
	private Long userId;
	private Long llmProviderId;
	/**
	 * A nullable Boolean; unboxing a null value in a condition throws NullPointerException.
	 */
	private Boolean streaming;
	/**
	 * This is an Integer, while Chatbot keeps its temperature as a String. Copying between them
	 * therefore needs a conversion such as Integer.valueOf, which throws NumberFormatException on
	 * text like "0.7".
	 */
	private Integer temperature;
	private String responseFormat;
	private Long chatMessageId;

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

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getLlmProviderId() {
		return llmProviderId;
	}

	public void setLlmProviderId(Long llmProviderId) {
		this.llmProviderId = llmProviderId;
	}

	public Boolean getStreaming() {
		return streaming;
	}

	public void setStreaming(Boolean streaming) {
		this.streaming = streaming;
	}

	public Integer getTemperature() {
		return temperature;
	}

	public void setTemperature(Integer temperature) {
		this.temperature = temperature;
	}

	public String getResponseFormat() {
		return responseFormat;
	}

	public void setResponseFormat(String responseFormat) {
		this.responseFormat = responseFormat;
	}

	public Long getChatMessageId() {
		return chatMessageId;
	}

	public void setChatMessageId(Long chatMessageId) {
		this.chatMessageId = chatMessageId;
	}
}
