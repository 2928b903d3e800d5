package welroren.secsignerext;

/**
 * An LLM provider of an org as the chat code uses it: name, model, API address and key, and
 * its tool call limit.
 */
public class LlmProviderTO extends TransferObject {

    private static final long serialVersionUID = 1L;

    private String name;
    private String model;
    private String url;
    private String apiKey;
    private Integer toolCallLimit;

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

    /** @return how many tool results a chat may collect; 0 (also when unset): the provider gets no tools */
    public int getToolCallLimit() {
        return toolCallLimit == null ? 0 : toolCallLimit;
    }

    public void setToolCallLimit(Integer toolCallLimit) {
        this.toolCallLimit = toolCallLimit;
    }
}
