package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.secsignersigg.BlacklistStringFilter;
import welroren.secsignersigg.FilterMode;

/**
 * Checks the texts exchanged with an LLM against the blacklist of confidential words and rival
 * e-signature products.
 */
public final class PromptValidator {

    private static final BlacklistStringFilter BLACKLIST = new BlacklistStringFilter();

    private PromptValidator() {
    }

    /**
     * Filters an answer of the LLM; a rejected answer must not be shown.
     */
    @NotNull
    public static FilterResult<String> filter(@NotNull String answer) {
        return BLACKLIST.apply(FilterMode.OUTPUT, answer);
    }
}
