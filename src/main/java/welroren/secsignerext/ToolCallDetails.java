package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * One tool call an LLM asked for: the call id, the call type (for example "function"), the tool
 * name and its arguments as JSON text.
 */
public class ToolCallDetails extends TransferObject {

    private final String id;
    private final String type;
    private final String name;
    private final String arguments;

    public ToolCallDetails(@NotNull String id, @NotNull String type, @NotNull String name, @NotNull String arguments) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.arguments = arguments;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getArguments() {
        return arguments;
    }
}
