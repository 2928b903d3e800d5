package welroren.secsignerext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ai.bo.PromptRoleType;

/**
 * A chat request to an LLM: the messages so far, sampling temperature, model and tool choice, and
 * the ids under which its rounds were stored as prompts.
 */
public class LlmRequest {

    /** The format the LLM is asked to answer in. */
    public enum ResponseFormat {
        TEXT, JSON_OBJECT
    }

    private Long userId;
    @NotNull
    private List<PromptRequestMessage> messages;
    private final double temperature;
    @Nullable
    private String model;
    @Nullable
    private Long promptId;
    private final Set<Long> promptIds = new LinkedHashSet<>();
    @Nullable
    private ResponseFormat responseFormat;
    @Nullable
    private ToolChoice toolChoice;

    public LlmRequest(Long userId, @NotNull List<PromptRequestMessage> messages, double temperature) {
        this.userId = userId;
        this.messages = new ArrayList<>(messages);
        this.temperature = temperature;
    }

    /** A request of a system prompt followed by one user message. */
    public LlmRequest(Long userId, @NotNull String systemPrompt, @NotNull String userPrompt, double temperature) {
        this(userId, List.of(new PromptRequestMessage(PromptRoleType.Role.SYSTEM, systemPrompt),
                new PromptRequestMessage(PromptRoleType.Role.USER, userPrompt)), temperature);
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @NotNull
    public List<PromptRequestMessage> getMessages() {
        return messages;
    }

    public void setMessages(@NotNull List<PromptRequestMessage> messages) {
        this.messages = messages;
    }

    public double getTemperature() {
        return temperature;
    }

    @Nullable
    public String getModel() {
        return model;
    }

    public void setModel(@Nullable String model) {
        this.model = model;
    }

    @Nullable
    public Long getPromptId() {
        return promptId;
    }

    /** Sets the id of the prompt the request is now stored as, and adds it to {@link #getPromptIds()}. */
    public void setPromptId(@NotNull Long promptId) {
        this.promptId = promptId;
        promptIds.add(promptId);
    }

    /** @return the ids of all prompts stored for this request, in order */
    @NotNull
    public Set<Long> getPromptIds() {
        return promptIds;
    }

    /** Requests are sent whole; the answer is not streamed. */
    public boolean isStreaming() {
        return false;
    }

    @Nullable
    public ResponseFormat getResponseFormat() {
        return responseFormat;
    }

    public void setResponseFormat(@Nullable ResponseFormat responseFormat) {
        this.responseFormat = responseFormat;
    }

    @Nullable
    public ToolChoice getToolChoice() {
        return toolChoice;
    }

    public void setToolChoice(@Nullable ToolChoice toolChoice) {
        this.toolChoice = toolChoice;
    }
}
