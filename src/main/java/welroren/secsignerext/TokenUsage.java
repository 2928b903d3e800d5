/*
 * Holds input and output token counts as nullable Long values and offers a static map from field
 * names to lists of JSON key names.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model for token usage data
 */
public class TokenUsage extends TransferObject {

    private Long inputTokens;
    private Long outputTokens;

    public TokenUsage() {
    }

    public Long getInputTokens() {
        return inputTokens;
    }

    public Long getOutputTokens() {
        return outputTokens;
    }

    /**
     * Builds a new HashMap on every call, so callers may change it without affecting others; each
     * value is an immutable one-element list, e.g. inputTokens maps to prompt_tokens.
     */
    public static Map<String, List<String>> jsonFieldNames() {

        Map<String,List<String>> nameMap = new HashMap<>();

        nameMap.put("inputTokens", Collections.singletonList("prompt_tokens"));
        nameMap.put("outputTokens", Collections.singletonList("completion_tokens"));
        nameMap.put("totalTokens", Collections.singletonList("total_tokens"));

        return nameMap;
    }
}
