package welroren.secsignerext;

/**
 * Mutable bean for a named document item. Its natural ordering follows the name, not sortOrder.
 */
public class DocumentItem implements Comparable<DocumentItem> {

	private Long itemId;
	private Long sortOrder;
	private String name;
	
	public DocumentItem() {
	
	}
	
	public Long getItemId() {
		return this.itemId;
	}
	
	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}
	
	public Long getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Long sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * A null argument sorts this item after it (result 1). A null name on either side throws
	 * NullPointerException from String.compareTo. Comparison is case-sensitive, so "Beta" sorts
	 * before "alpha".
	 */
	@Override
	public int compareTo(DocumentItem o) {
		if (o == null)
		{
			return 1;
		}
		return name.compareTo(o.name);
	}
}
