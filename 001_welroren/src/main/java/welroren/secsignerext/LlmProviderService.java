package welroren.secsignerext;

/** Service for LLM providers. */
public class LlmProviderService {
}
