package welroren.secsignerext;

/**
 * A chatbot as a request creates or updates it; made from the request's values or from a stored
 * chatbot.
 */
public class ChatbotRequestTO extends ChatbotTO {

	private static final long serialVersionUID = 1L;

	public ChatbotRequestTO() {
	}

	public ChatbotRequestTO(ChatbotTO chatbot) {
		setId(chatbot.getId());
		setOrgId(chatbot.getOrgId());
		setName(chatbot.getName());
		setLlmProviderId(chatbot.getLlmProviderId());
		setTemperature(chatbot.getTemperature());
		setSystemPrompt(chatbot.getSystemPrompt());
		setWelcomeMessage(chatbot.getWelcomeMessage());
		setDisableWelcomeMsg(chatbot.isDisableWelcomeMsg());
		setGenerateWelcomeMsg(chatbot.isGenerateWelcomeMsg());
		setTools(chatbot.getTools());
	}
}
