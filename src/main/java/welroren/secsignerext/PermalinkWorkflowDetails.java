package welroren.secsignerext;

/**
 * Transfer object telling whether a workflow template is reached by permalink, with its config.
 */
public class PermalinkWorkflowDetails extends TransferObject
{
	private static final long serialVersionUID = 2026_12_17_001L;

	private PermalinkConfig config;
	private boolean permalinkEnabled;

	public PermalinkConfig getConfig() {
		return config;
	}

	public void setConfig(PermalinkConfig config) {
		this.config = config;
	}

	public boolean isPermalinkEnabled() {
		return permalinkEnabled;
	}

	public void setPermalinkEnabled(boolean permalinkEnabled) {
		this.permalinkEnabled = permalinkEnabled;
	}
}
