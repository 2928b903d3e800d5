package welroren.ai.bo;

import welroren.secsignerext.Entity;

/**
 * Stored llm provider (table LlmProvider).
 */
public class LlmProvider extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "historySupported" };

	private Boolean historySupported;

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
}
