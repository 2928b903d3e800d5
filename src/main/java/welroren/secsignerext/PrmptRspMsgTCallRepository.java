package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.PrmptRspMsgTCall;

/**
 * Stored PrmptRspMsgTCall rows of LLM prompts.
 */
public interface PrmptRspMsgTCallRepository extends EntityRepository<PrmptRspMsgTCall>
{
    /**
     * @param promptIds not null, at most 1000 entries
     * @return the rows of the prompts, an empty list if there are none
     * @throws SecSignException if more than 1000 promptIds are given or the query pattern cannot be built
     */
    @NotNull
    default List<PrmptRspMsgTCall> findByPromptIds(@NotNull final Set<Long> promptIds) throws SecSignException {
        Objects.requireNonNull(promptIds, "PrmptRspMsgTCallRepository.findByPromptIds: promptIds must not be null");
        if (promptIds.isEmpty()) {
            return Collections.emptyList();
        }
        if (promptIds.size() > 1000) {
            throw new SecSignException("Cannot query PrmptRspMsgTCall for more than 1000 promptIds at the same time");
        }
        final PrmptRspMsgTCall pattern = new PrmptRspMsgTCall();
        try {
            pattern.addCondition("promptId", Entity.IN, promptIds);
        } catch (ValidationException e) {
            throw new SecSignException("Error while trying to get PrmptRspMsgTCall by promptIds", e);
        }
        return findMatching(pattern);
    }
}
