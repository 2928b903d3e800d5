package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.PromptRoleType;

/**
 * A tool message of a prompt: what a tool returned for one tool call of the LLM.
 */
public class ToolCallResult extends PromptRequestMessage {

    @NotNull
    private final String toolCallId;
    @NotNull
    private final String name;

    public ToolCallResult(@NotNull String toolCallId, @NotNull String name, @NotNull String result) {
        super(PromptRoleType.Role.TOOL, result);
        this.toolCallId = toolCallId;
        this.name = name;
    }

    /** @return the id of the LLM's tool call this result answers */
    @NotNull
    public String getToolCallId() {
        return toolCallId;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
