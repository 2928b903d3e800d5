package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.PrmptMsgToolCall;

public interface PromptMessageToolCallRepository extends EntityRepository<PrmptMsgToolCall>
{
    /**
     * Get all PrmptMsgToolCalls for the given promptIds
     * in the order of toolCallIndex (ascending)
     * @param promptIds  not null, at most 1000 entries
     * @return An empty list if no PrmptMsgToolCall is found, the list ordered by toolCallIndex (<strong>ascending</strong>) otherwise
     * @throws SecSignException : if more than 1000 promptIds are given or the query pattern cannot be built
     */
    @NotNull
    default List<PrmptMsgToolCall> findByPromptIds(@NotNull final Set<Long> promptIds ) throws SecSignException {
        // Empty input returns an immutable empty list without querying.
        Objects.requireNonNull(promptIds, "PromptMessageToolCallRepository.getByPromptIds: promptIds must not be null");

        if (promptIds.isEmpty()) {
            return Collections.emptyList();
        }

        // More than 1000 ids are rejected, not split into batches.
        if (promptIds.size() > 1000) {
            throw new SecSignException("Cannot query PrmptMsgToolCalls for more than 1000 promptIds at the same time");
        }

        final PrmptMsgToolCall pattern = new PrmptMsgToolCall();
        try {
            // One condition covers the whole id set. A failure to build it is rethrown as
            // SecSignException.
            pattern.addCondition("promptId", Entity.IN, promptIds);
        } catch (ValidationException e) {
            throw new SecSignException("Error while trying to get PrmptMsgToolCall by promptIds", e);
        }

        // Ordering must be set before findMatching to take effect on the query.
        pattern.setOrderBy("toolCallIndex ASC");
        return findMatching( pattern );
    }
}
