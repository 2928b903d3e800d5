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
     * Checks every message of a request before it goes to the LLM.
     *
     * @throws ServiceException if a message is rejected
     */
    public static void validate(@NotNull LlmRequest request) throws ServiceException {
        for (PromptRequestMessage message : request.getMessages()) {
            FilterResult<String> result = message.getContent() == null ? null : BLACKLIST.apply(FilterMode.INPUT, message.getContent());
            if (result != null && result.getDecision2() == FilterDecision.REJECTED) {
                throw new ServiceException("The prompt was rejected: " + result.getReason2());
            }
        }
    }

    /**
     * Filters an answer of the LLM; a rejected answer must not be shown.
     */
    @NotNull
    public static FilterResult<String> filter(@NotNull String answer) {
        return BLACKLIST.apply(FilterMode.OUTPUT, answer);
    }
}
