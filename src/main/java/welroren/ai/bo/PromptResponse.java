/*
 * Holds the reasoning, completion and prompt token counts of one PromptResponse record, together
 * with its promptId. Every count is a nullable Long, so summing them needs a null check first,
 * because adding a null Long to a long throws NullPointerException.
 */
package welroren.ai.bo;

import welroren.secsignerext.Entity;

/**
 * Stored prompt response (table PromptResponse).
 */
public class PromptResponse extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "reasoningTokens", "completionTokens", "promptTokens", "promptId" };

	/**
	 * Stored as Long rather than Integer, so totals above 2147483647 fit.
	 */
	private Long reasoningTokens;
	private Long completionTokens;
	private Long promptTokens;
	private Long promptId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getReasoningTokens() {
		return reasoningTokens;
	}

	public void setReasoningTokens(Long reasoningTokens) {
		this.reasoningTokens = reasoningTokens;
	}

	public Long getCompletionTokens() {
		return completionTokens;
	}

	public void setCompletionTokens(Long completionTokens) {
		this.completionTokens = completionTokens;
	}

	public Long getPromptTokens() {
		return promptTokens;
	}

	public void setPromptTokens(Long promptTokens) {
		this.promptTokens = promptTokens;
	}

	public Long getPromptId() {
		return promptId;
	}

	public void setPromptId(Long promptId) {
		this.promptId = promptId;
	}
}
