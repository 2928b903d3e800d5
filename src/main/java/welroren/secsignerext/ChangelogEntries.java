package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The changelog entries shown to administrators as notifications, newest first; each is
 * delivered with its id and the message key of its text.
 */
public enum ChangelogEntries {
	;

	/** The entry as JSON object: its id and the key of its localized text. */
	@NotNull
	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", name());
		map.put("messagekey", "changelog." + name().toLowerCase());
		return map;
	}
}
