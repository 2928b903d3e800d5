package welroren.secsignerext;

/**
 * Whether the LLM may call tools for a request (the tool_choice of a chat completion request).
 */
public enum ToolChoice {
    NONE, AUTO
}
