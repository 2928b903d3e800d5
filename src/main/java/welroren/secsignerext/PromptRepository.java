/*
 * Writes and reads the chat message link of prompts. setChatMessageId updates every prompt whose
 * promptId is in the set in one update call, using a replacement that carries only chatMessageId.
 * findByOrgAndChatMessageId returns, through findMatching, the prompts matching both ids.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.Prompt;

public interface PromptRepository extends EntityRepository<Prompt>
{
    /**
     * Set attribute chatMessage to a given chatMessageId and the set of promptIds
     * @throws SecSignException If too many promptIds are given or the pattern cannot be built
     */
    default void setChatMessageId(@NotNull final Set<Long> promptIds, @NotNull final Long chatMessageId ) throws SecSignException {
        Objects.requireNonNull(promptIds, "PromptRepository.setChatMessageId: promptIds must not be null");
        Objects.requireNonNull(chatMessageId, "PromptRepository.setChatMessageId: chatMessageId must not be null");

        // An empty set returns without any update.
        if (promptIds.isEmpty()) {
            return;
        }

        // The cap counts the ids before any query is built, so 1001 ids fail even if few of them
        // exist.
        if (promptIds.size() > 1000) {
            throw new SecSignException("Cannot set chatMessageId for more than 1000 prompts at the same time");
        }

        final Prompt pattern = new Prompt();
        try {
            pattern.addCondition("promptId", Entity.IN, promptIds);
        } catch (ValidationException e) {
            throw new SecSignException("Error while trying to build pattern to set chatMessageId to prompts", e);
        }

        // Prepare replacement fields
        final Prompt replacement= new Prompt();
        replacement.setChatMessageId(chatMessageId);

        update(pattern, replacement);
    }

    @NotNull
    default List<Prompt> findByOrgAndChatMessageId(@NotNull final Long orgId, @NotNull final Long chatMessageId) throws SecSignException {
        Objects.requireNonNull(orgId, "PromptRepository.getByChatMessageId: orgId must not be null");
        Objects.requireNonNull(chatMessageId, "PromptRepository.getByChatMessageId: chatMessageId must not be null");

        // Both ids go into one pattern, so a prompt must match the org and the chat message
        // together.
        final var pattern = new Prompt();
        pattern.setOrgId(orgId);
        pattern.setChatMessageId(chatMessageId);

        return findMatching( pattern );
    }
}
