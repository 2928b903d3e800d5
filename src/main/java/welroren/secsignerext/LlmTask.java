package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A request to an LLM provider to be run in the background for a chat. The chat's id is the task's
 * id, so a chat has at most one task pending.
 */
public final class LlmTask {

    private final Long id;
    private final Long llmProviderId;
    private final LlmRequest prompt;
    private final List<ManualTool> tools;
    private final List<UploadedFile> attachments;

    private LlmTask(Long id, Long llmProviderId, LlmRequest prompt, List<ManualTool> tools, List<UploadedFile> attachments) {
        this.id = id;
        this.llmProviderId = llmProviderId;
        this.prompt = prompt;
        this.tools = tools;
        this.attachments = attachments;
    }

    @NotNull
    public static LlmTask create(@NotNull Long chatId, @NotNull Long llmProviderId, @NotNull LlmRequest prompt, @NotNull List<ManualTool> tools,
            @NotNull List<UploadedFile> attachments) {
        return new LlmTask(chatId, llmProviderId, prompt, tools, attachments);
    }

    public Long getId() {
        return id;
    }

    public Long getLlmProviderId() {
        return llmProviderId;
    }

    public LlmRequest getPrompt() {
        return prompt;
    }

    public List<ManualTool> getTools() {
        return tools;
    }

    public List<UploadedFile> getAttachments() {
        return attachments;
    }
}
