package welroren.ai.bo;

import welroren.secsignerext.Entity;

/**
 * Stored llm provider (table LlmProvider).
 */
public class LlmProvider extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "historySupported", "orgId", "name", "model", "url", "apiKey", "toolCallLimit" };

	private Boolean historySupported;
	private Long orgId;
	private String name;
	/** the model the provider is asked for */
	private String model;
	/** the base URL of the provider's OpenAI-compatible API, e.g. https://api.openai.com/v1 */
	private String url;
	private String apiKey;
	/** how many tool results a chat may collect before the LLM must answer in text; 0: no tools */
	private Integer toolCallLimit;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Boolean isHistorySupported() {
		return historySupported;
	}

	public void setHistorySupported(Boolean historySupported) {
		this.historySupported = historySupported;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public Integer getToolCallLimit() {
		return toolCallLimit;
	}

	public void setToolCallLimit(Integer toolCallLimit) {
		this.toolCallLimit = toolCallLimit;
	}
}
