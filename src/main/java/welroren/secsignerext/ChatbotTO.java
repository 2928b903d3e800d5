/*
 * Carries a chatbot's settings as plain mutable properties. ChatbotRequestTO copies every field
 * from another instance. ChatbotResource fills instances from request maps with
 * TransferObject.fillFromMap and turns them back into maps with TransferObject.toMap.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * Transfer object for a chatbot: its LLM provider and prompt settings, and its tools.
 */
public class ChatbotTO extends TransferObject {

	private static final long serialVersionUID = 1L;

	/**
	 * ChatbotResource keys its response map by getId().toString(), so every listed chatbot needs a
	 * non-null id.
	 */
	private Long id;
	private Long orgId;
	private String name;
	private Long llmProviderId;
	private Double temperature;
	private String systemPrompt;
	private String welcomeMessage;
	/**
	 * Primitive, so an instance that never sets it reads false.
	 */
	private boolean disableWelcomeMsg;
	private boolean generateWelcomeMsg;
	/**
	 * Stored as given, not copied, so a ChatbotRequestTO made from another instance shares the
	 * same list.
	 */
	private List<ChatbotToolTO> tools;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getLlmProviderId() {
		return llmProviderId;
	}

	public void setLlmProviderId(Long llmProviderId) {
		this.llmProviderId = llmProviderId;
	}

	public Double getTemperature() {
		return temperature;
	}

	public void setTemperature(Double temperature) {
		this.temperature = temperature;
	}

	public String getSystemPrompt() {
		return systemPrompt;
	}

	public void setSystemPrompt(String systemPrompt) {
		this.systemPrompt = systemPrompt;
	}

	public String getWelcomeMessage() {
		return welcomeMessage;
	}

	public void setWelcomeMessage(String welcomeMessage) {
		this.welcomeMessage = welcomeMessage;
	}

	public boolean isDisableWelcomeMsg() {
		return disableWelcomeMsg;
	}

	public void setDisableWelcomeMsg(boolean disableWelcomeMsg) {
		this.disableWelcomeMsg = disableWelcomeMsg;
	}

	public boolean isGenerateWelcomeMsg() {
		return generateWelcomeMsg;
	}

	public void setGenerateWelcomeMsg(boolean generateWelcomeMsg) {
		this.generateWelcomeMsg = generateWelcomeMsg;
	}

	public List<ChatbotToolTO> getTools() {
		return tools;
	}

	public void setTools(List<ChatbotToolTO> tools) {
		this.tools = tools;
	}
}
