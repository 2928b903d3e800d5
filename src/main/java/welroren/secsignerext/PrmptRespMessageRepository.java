package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.PrmptRespMessage;

/**
 * Stored PrmptRespMessage rows of LLM prompts.
 */
public interface PrmptRespMessageRepository extends EntityRepository<PrmptRespMessage>
{
    /**
     * @param promptIds not null, at most 1000 entries
     * @return the rows of the prompts, an empty list if there are none
     * @throws SecSignException if more than 1000 promptIds are given or the query pattern cannot be built
     */
    @NotNull
    default List<PrmptRespMessage> findByPromptIds(@NotNull final Set<Long> promptIds) throws SecSignException {
        Objects.requireNonNull(promptIds, "PrmptRespMessageRepository.findByPromptIds: promptIds must not be null");
        if (promptIds.isEmpty()) {
            return Collections.emptyList();
        }
        if (promptIds.size() > 1000) {
            throw new SecSignException("Cannot query PrmptRespMessage for more than 1000 promptIds at the same time");
        }
        final PrmptRespMessage pattern = new PrmptRespMessage();
        try {
            pattern.addCondition("promptId", Entity.IN, promptIds);
        } catch (ValidationException e) {
            throw new SecSignException("Error while trying to get PrmptRespMessage by promptIds", e);
        }
        return findMatching(pattern);
    }
}
