package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the client that talks to an org's LLM provider.
 */
public final class LlmClientFactory {

    private LlmClientFactory() {
    }

    /**
     * @throws ServiceException if the provider has no API address
     */
    @NotNull
    public static LlmClient create(@NotNull LlmProviderTO provider) throws ServiceException {
        if (StringUtils.isEmpty(provider.getUrl())) {
            throw new ServiceException("The LLM provider " + provider.getName() + " has no API address");
        }
        return new LlmClient(provider);
    }
}
