package welroren.secsignerext;

/**
 * The names of the settings a user keeps (table UserSetting), grouped by the type of their value.
 */
public final class SettingKeys {

	private SettingKeys() {
	}

	public enum StringKey { delegate_secsignid }

	public enum BooleanKey { suggest_contacts_from_contact_directories }

	public enum NumericKey { }

	public enum DateKey { absence_from_date, absence_to_date }
}
