package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.PromptResponse;

public interface PromptResponseRepository extends EntityRepository<PromptResponse>
{
    /**
     * Get all PromptResponses linked to promptIds
     * @param promptIds  not null, at most 1000 entries
     * @return An empty list if no PromptResponse is found, the list matching each entry of the set of <strong>promptId</strong> otherwise
     * @throws SecSignException : if more than 1000 promptIds are given or the query pattern cannot be built
     */
    @NotNull
    default List<PromptResponse> findByPromptIds(@NotNull final Set<Long> promptIds ) throws SecSignException {
        // Empty input returns an immutable empty list before any query.
        Objects.requireNonNull(promptIds, "PromptResponseRepository.getByPromptIds: promptIds must not be null");

        if (promptIds.isEmpty()) {
            return Collections.emptyList();
        }

        // More than 1000 ids are rejected rather than split into batches.
        if (promptIds.size() > 1000) {
            throw new SecSignException("Cannot query PromptResponses for more than 1000 promptIds at the same time");
        }

        final PromptResponse pattern = new PromptResponse();
        try {
            pattern.addCondition("promptId", Entity.IN, promptIds);
        } catch (ValidationException e) {
            throw new SecSignException("Error while trying to get PromptResponse by promptIds", e);
        }

        // No ordering is set, so this method defines no order for the result.
        return findMatching( pattern );
    }
}
