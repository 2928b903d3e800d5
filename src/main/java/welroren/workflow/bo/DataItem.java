/*
 * Stores a data item's org id, parent id and title. Of these, only title can be read back through
 * an accessor here; orgId and parentId can only be set.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A data item of an org, in a tree of items.
 */
public class DataItem extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long orgId;
	private Long parentId;
	private String title;

	private static final String[] attributeNames = {
			"orgId", "parentId", "title", "description" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
