package welroren.ai.bo;

import welroren.secsignerext.Entity;

/**
 * Stored prompt response (table PromptResponse).
 */
public class PromptResponse extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "reasoningTokens", "completionTokens", "promptTokens", "promptId" };

	private String reasoningTokens;
	private String completionTokens;
	private String promptTokens;
	private Long promptId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getReasoningTokens() {
		return reasoningTokens;
	}

	public void setReasoningTokens(String reasoningTokens) {
		this.reasoningTokens = reasoningTokens;
	}

	public String getCompletionTokens() {
		return completionTokens;
	}

	public void setCompletionTokens(String completionTokens) {
		this.completionTokens = completionTokens;
	}

	public String getPromptTokens() {
		return promptTokens;
	}

	public void setPromptTokens(String promptTokens) {
		this.promptTokens = promptTokens;
	}

	public Long getPromptId() {
		return promptId;
	}

	public void setPromptId(Long promptId) {
		this.promptId = promptId;
	}
}
