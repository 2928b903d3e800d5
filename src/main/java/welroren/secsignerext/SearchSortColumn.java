/*
 * Maps sort-field labels such as "lastModified" to their constants and back; fromLabel throws
 * IllegalArgumentException for any unknown or null label.
 */
package welroren.secsignerext;

public enum SearchSortColumn {

	LAST_MODIFIED("lastModified"), STARTED_DATE("startedDate"), ARCHIVED_DATE("dateCreated");

	private final String label;

	private SearchSortColumn(String label) {
		this.label = label;
	}

	public String getLabel() {
		return this.label;
	}

	public static SearchSortColumn fromLabel(String label) {
		for (SearchSortColumn sortColumn : values()) {
			if (sortColumn.label.equals(label)) {
				return sortColumn;
			}
		}
		throw new IllegalArgumentException(
				"Unknown DB field: " + label);
	}
}
