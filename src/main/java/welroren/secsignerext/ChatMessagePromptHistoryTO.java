/*
 * Builds a chat history transfer object from a prompt list and lookup maps keyed by Long ids, then
 * totals token counts. The constructor rejects any null argument and turns each prompt into a
 * PromptDetails built from the same maps. It then walks every response to sum prompt, completion
 * and reasoning tokens and stores the four totals through the setters.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.PrmptMsgToolCall;
import welroren.ai.bo.PrmptRespMessage;
import welroren.ai.bo.PrmptRspMsgTCall;
import welroren.ai.bo.Prompt;
import welroren.ai.bo.PromptMessage;
import welroren.ai.bo.PromptResponse;

public class ChatMessagePromptHistoryTO extends TransferObject {

    private Long totalTokens;
    private Long promptTokens;
    private Long completionTokens;
    private Long reasoningTokens;
    private List<PromptDetails> history;

    /**
     * Each value in responses must be non-null, because the totals loop calls its getters
     * directly.
     */
    public ChatMessagePromptHistoryTO(
            @NotNull List<Prompt> prompts,
            @NotNull Map<Long, List<PromptMessage>> messages,
            @NotNull Map<Long, List<PrmptMsgToolCall>> messageToolCalls,
            @NotNull Map<Long, List<PrmptRespMessage>> responseMessages,
            @NotNull Map<Long, List<PrmptRspMsgTCall>> responseMessageToolCalls,
            @NotNull Map<Long, PromptResponse> responses) {

        // Fails fast with a NullPointerException naming the argument, before any field is set.
        Objects.requireNonNull(prompts, "ChatMessagePromptHistoryTO.ChatMessagePromptHistoryTO: prompts must not be null");
        Objects.requireNonNull(messages, "ChatMessagePromptHistoryTO.ChatMessagePromptHistoryTO: messages must not be null");
        Objects.requireNonNull(messageToolCalls, "ChatMessagePromptHistoryTO.ChatMessagePromptHistoryTO: messageToolCalls must not be null");
        Objects.requireNonNull(responseMessages, "ChatMessagePromptHistoryTO.ChatMessagePromptHistoryTO: responseMessages must not be null");
        Objects.requireNonNull(responseMessageToolCalls, "ChatMessagePromptHistoryTO.ChatMessagePromptHistoryTO: responseMessageToolCalls must not be null");
        Objects.requireNonNull(responses, "ChatMessagePromptHistoryTO.ChatMessagePromptHistoryTO: responses must not be null");

        // Collectors.toList keeps the order of prompts, so history follows the input order; an
        // empty prompt list gives an empty history.
        setHistory(prompts.stream()
                .map(prompt -> new PromptDetails(
                        prompt, messages, messageToolCalls, responseMessages, responseMessageToolCalls, responses
                )).collect(Collectors.toList()));

        // Sums are kept as primitive longs and boxed only when passed to the setters; an empty
        // responses map leaves all four totals at 0.
        long totalTokens = 0L;
        long promptTokens = 0L;
        long completionTokens = 0L;
        long reasoningTokens = 0L;

        // Totals cover every response in the map, whether or not its key matches a prompt in the
        // list.
        for (Map.Entry<Long, PromptResponse> promptEntry : responses.entrySet()) {
            PromptResponse tokens = promptEntry.getValue();
            reasoningTokens = reasoningTokens + tokens.getReasoningTokens();
            completionTokens = completionTokens + tokens.getCompletionTokens();
            // The total is prompt plus completion tokens, without reasoning tokens: 100 prompt and
            // 40 completion tokens add 140.
            totalTokens = totalTokens + (tokens.getPromptTokens() + tokens.getCompletionTokens());
            promptTokens = promptTokens + tokens.getPromptTokens();
        }
        setTotalTokens(totalTokens);
        setCompletionTokens(completionTokens);
        setPromptTokens(promptTokens);
        setReasoningTokens(reasoningTokens);
    }

    public void setTotalTokens(Long totalTokens) {
        this.totalTokens = totalTokens;
    }

    public void setPromptTokens(Long promptTokens) {
        this.promptTokens = promptTokens;
    }

    public void setCompletionTokens(Long completionTokens) {
        this.completionTokens = completionTokens;
    }

    public void setReasoningTokens(Long reasoningTokens) {
        this.reasoningTokens = reasoningTokens;
    }

    public void setHistory(List<PromptDetails> history) {
        this.history = history;
    }
}
