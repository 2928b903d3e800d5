package welroren.secsignerext;

/**
 * A chatbot's answer could not be produced or stored; thrown where the work runs in the background.
 */
public class ChatbotException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ChatbotException(String message, Throwable cause) {
        super(message, cause);
    }
}
