package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.LlmProvider;

/** Service for LLM providers. */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class LlmProviderService {

	@Injected
	private LlmProviderRepository llmProviderDao;

	/** @return the LLM providers configured for the org */
	@NotNull
	public List<LlmProvider> findByOrgId(@NotNull Long orgId) throws ServiceException {
		final LlmProvider pattern = new LlmProvider();
		pattern.setOrgId(orgId);
		try {
			return llmProviderDao.findMatching(pattern);
		} catch (SecSignException e) {
			throw new ServiceException("Cannot load the LLM providers of org " + orgId, e);
		}
	}

	/** Deletes the LLM providers of the org; returns how many were deleted */
	public long deleteByOrgId(@NotNull Long orgId) throws ServiceException {
		final List<LlmProvider> found = findByOrgId(orgId);
		try {
			for (LlmProvider provider : found) {
				llmProviderDao.delete(provider);
			}
		} catch (SecSignException e) {
			throw new ServiceException("Cannot delete the LLM providers of org " + orgId, e);
		}
		return found.size();
	}
}
