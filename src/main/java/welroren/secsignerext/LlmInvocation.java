package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The final text answer of an LLM to a request, with the model that produced it.
 */
public class LlmInvocation {

    @NotNull
    private final String content;
    @Nullable
    private final String model;

    public LlmInvocation(@NotNull String content, @Nullable String model) {
        this.content = content;
        this.model = model;
    }

    @NotNull
    public String getContent() {
        return content;
    }

    @Nullable
    public String getModel() {
        return model;
    }
}
