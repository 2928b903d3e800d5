package welroren.secsignerext;

/** Service for the chatbot configuration. */
public class ChatbotConfigService {
}
