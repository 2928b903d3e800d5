package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

/**
 * The response of an LLM provider to one request: its messages and the tokens it counted.
 */
public class LlmResponse extends TransferObject {

    private static final long serialVersionUID = 1L;

    private List<ResponseMessageTO> messages = new ArrayList<>();
    private Long promptTokens;
    private Long completionTokens;
    private Long reasoningTokens;

    /** @return the fields that are stored apart from the response row; a new list each call, callers add to it */
    public static List<String> ignoredFields() {
        return new ArrayList<>(List.of("messages"));
    }

    public List<ResponseMessageTO> getMessages() {
        return messages;
    }

    public void setMessages(List<ResponseMessageTO> messages) {
        this.messages = messages;
    }

    public Long getPromptTokens() {
        return promptTokens;
    }

    public void setPromptTokens(Long promptTokens) {
        this.promptTokens = promptTokens;
    }

    public Long getCompletionTokens() {
        return completionTokens;
    }

    public void setCompletionTokens(Long completionTokens) {
        this.completionTokens = completionTokens;
    }

    public Long getReasoningTokens() {
        return reasoningTokens;
    }

    public void setReasoningTokens(Long reasoningTokens) {
        this.reasoningTokens = reasoningTokens;
    }
}
