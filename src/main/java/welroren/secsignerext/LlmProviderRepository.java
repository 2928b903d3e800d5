package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ai.bo.LlmProvider;

/**
 * The stored LLM providers of the orgs.
 */
public interface LlmProviderRepository extends EntityRepository<LlmProvider>
{
    /**
     * @return the provider with the id in the org, or null if the org has none with that id
     */
    @Nullable
    default LlmProvider findProvider(@NotNull Long orgId, @NotNull Long llmProviderId) throws SecSignException {
        LlmProvider pattern = new LlmProvider();
        pattern.setId(llmProviderId);
        pattern.setOrgId(orgId);
        List<LlmProvider> found = findMatching(pattern);
        return found.isEmpty() ? null : found.get(0);
    }
}
