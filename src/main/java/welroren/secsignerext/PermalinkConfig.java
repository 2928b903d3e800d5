package welroren.secsignerext;

import java.util.List;

/**
 * Transfer object for the permalink of a workflow template and the form fields it asks for.
 */
public class PermalinkConfig extends TransferObject
{
	private static final long serialVersionUID = 2026_12_17_001L;

	private Long id;
	private String permalink;
	private List<PermalinkConfigItem> items;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPermalink() {
		return permalink;
	}

	public void setPermalink(String permalink) {
		this.permalink = permalink;
	}

	public List<PermalinkConfigItem> getItems() {
		return items;
	}

	public void setItems(List<PermalinkConfigItem> items) {
		this.items = items;
	}
}
