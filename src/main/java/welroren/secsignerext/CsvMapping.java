package welroren.secsignerext;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * What a CSV import can fill: the target field names, the text key describing each field, and
 * the lower-case header names that map to a field.
 */
public class CsvMapping {

	private final List<String> dbFields;
	private final Map<String, String> descriptionKeys;
	private final Map<String, String> fieldMappings;

	public CsvMapping(@NotNull List<String> dbFields, @NotNull Map<String, String> descriptionKeys, @NotNull Map<String, String> fieldMappings) {
		this.dbFields = dbFields;
		this.descriptionKeys = descriptionKeys;
		this.fieldMappings = fieldMappings;
	}

	@NotNull
	public List<String> getDbFields() {
		return dbFields;
	}

	@NotNull
	public Map<String, String> getDescriptionKeys() {
		return descriptionKeys;
	}

	/** @return the target field of each known lower-case header name */
	@NotNull
	public Map<String, String> getFieldMappings() {
		return fieldMappings;
	}
}
