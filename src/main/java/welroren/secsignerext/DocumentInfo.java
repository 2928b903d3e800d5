package welroren.secsignerext;

import java.util.List;

/**
 * Plain mutable bean describing a document: owner and group ids, label, code, display name and a
 * list of items. No value is checked, so nulls are accepted everywhere.
 */
public class DocumentInfo {

	private Long ownerId;
	private String label;
	private String code;
	private String displayName;
	private Long groupId;
	private List<DocumentItem> items;
	
	public DocumentInfo() {
	
	}
	
	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}
	
	public Long getOwnerId() {
		return this.ownerId;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public String getDisplayName() {
		return this.displayName;
	}
	
	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
	
	public Long getGroupId() {
		return this.groupId;
	}
	
	public List<DocumentItem> getItems() {
		return items;
	}

	/**
	 * The list is stored by reference, and getItems returns that same list, so changes through
	 * either side are shared.
	 */
	public void setItems(List<DocumentItem> items) {
		this.items = items;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return this.code;
	}
}
