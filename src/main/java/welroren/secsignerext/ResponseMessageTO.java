package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One message (choice) of an LLM response: role, text, the reason the LLM stopped ("stop",
 * "tool_calls") and the tools it wants called.
 */
public class ResponseMessageTO extends TransferObject {

    private static final long serialVersionUID = 1L;

    private String role;
    @Nullable
    private String content;
    @Nullable
    private String finishReason;
    @Nullable
    private List<ToolCallDetails> toolCalls;

    /** @return the fields that are stored apart from the message row; a new list each call, callers add to it */
    public static List<String> ignoredFields() {
        return new ArrayList<>(List.of("content", "role", "finishReason", "toolCalls"));
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    @Nullable
    public String getContent() {
        return content;
    }

    public void setContent(@Nullable String content) {
        this.content = content;
    }

    @Nullable
    public String getFinishReason() {
        return finishReason;
    }

    public void setFinishReason(@Nullable String finishReason) {
        this.finishReason = finishReason;
    }

    @Nullable
    public List<ToolCallDetails> getToolCalls() {
        return toolCalls;
    }

    public void setToolCalls(@Nullable List<ToolCallDetails> toolCalls) {
        this.toolCalls = toolCalls;
    }
}
