package welroren.secsignerext;

/**
 * Transfer object for a tool a chatbot may use: the LLM tool's name and definition, and the
 * chatbot's settings for it.
 */
public class ChatbotToolTO extends TransferObject {

	private static final long serialVersionUID = 1L;

	private Long chatbotId;
	private Long llmToolId;
	private String name;
	private String definition;
	private String settings;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public String getSettings() {
		return settings;
	}

	public void setSettings(String settings) {
		this.settings = settings;
	}
}
