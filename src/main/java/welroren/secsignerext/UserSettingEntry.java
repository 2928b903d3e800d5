package welroren.secsignerext;

/**
 * One setting of a user as the settings page shows it: the type of its value ("string",
 * "boolean", "numeric" or "date"), its key name, the key of its label text and its value.
 */
public class UserSettingEntry {

	private final String type;
	private final String name;
	private final Object value;

	public UserSettingEntry(String type, String name, Object value) {
		this.type = type;
		this.name = name;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	/** The label is stored under the setting's key name. */
	public String getLabelKey() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
