package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The text a chatbot answers with, and the ids of the prompts stored while producing it (none for
 * a static text).
 */
public class LlmAnswer {

    @NotNull
    private final String text;
    @NotNull
    private final Set<Long> promptIds;

    public LlmAnswer(@NotNull String text, @NotNull Set<Long> promptIds) {
        this.text = text;
        this.promptIds = promptIds;
    }

    @NotNull
    public String getText() {
        return text;
    }

    @NotNull
    public Set<Long> getPromptIds() {
        return promptIds;
    }
}
