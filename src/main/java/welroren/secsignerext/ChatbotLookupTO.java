package welroren.secsignerext;

import welroren.ai.bo.Chatbot;

/**
 * A chatbot as a participant search finds it: its id and name.
 */
public class ChatbotLookupTO extends TransferObject {

	private static final long serialVersionUID = 1L;

	private final Long id;
	private final String name;

	public ChatbotLookupTO(Chatbot chatbot) {
		this.id = chatbot.getId();
		this.name = chatbot.getName();
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
