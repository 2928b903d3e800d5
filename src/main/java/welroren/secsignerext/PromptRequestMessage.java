/*
 * Models one prompt message as a role name plus either text content or a list of tool calls. The
 * first constructor builds a content message for any role and rejects null arguments; the second
 * builds an assistant message with tool calls and null content. The role is kept as the enum
 * constant's name and handed out in lower case.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ai.bo.PromptRoleType;

public class PromptRequestMessage extends TransferObject {

    private final String role;
    @Nullable
    private String content;
    @Nullable
    private final List<ToolCallDetails> toolCalls;

    public PromptRequestMessage(@NotNull PromptRoleType.Role role, @NotNull String content) {
        // Stores the enum name, so ASSISTANT is kept as "ASSISTANT" and getRole returns
        // "assistant".
        this.role = Objects.requireNonNull(role, "PromptRequestMessageTO.PromptRequestMessageTO: role must not be null").name();
        this.content = Objects.requireNonNull(content, "PromptRequestMessageTO.PromptRequestMessageTO: content must not be null");
        this.toolCalls = null;
    }

    public PromptRequestMessage(@NotNull List<ToolCallDetails> toolCalls) {
        this.role = PromptRoleType.Role.ASSISTANT.name();
        this.content = null;
        // Throws IllegalArgumentException when CollectionUtil.isEmpty reports the list as empty.
        if (CollectionUtil.isEmpty(toolCalls)) {
            throw new IllegalArgumentException("PromptRequestMessageTO.PromptRequestMessageTO: toolCalls must not be null or empty");
        }
        this.toolCalls = toolCalls;
    }

    public String getRole() {
        return role.toLowerCase();
    }

    @Nullable
    public String getContent() {
        return content;
    }

    public void setContent(@Nullable String content) {
        this.content = content;
    }

    @Nullable
    public List<ToolCallDetails> getToolCalls() {
        return toolCalls;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PromptRequestMessage)) return false;
        PromptRequestMessage that = (PromptRequestMessage) o;
        // Equality and hashCode use role and content only, so two tool-call messages (both
        // ASSISTANT with null content) compare equal whatever calls they hold.
        return Objects.equals(role, that.role) && Objects.equals(content, that.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(role, content);
    }
}
