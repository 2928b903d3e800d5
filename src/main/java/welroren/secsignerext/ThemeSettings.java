package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Theme values being edited but not yet stored (e.g. the colours of a preview), by name: "colors"
 * holds CSS variable name to value.
 */
public class ThemeSettings {

	@NotNull
	private final Map<String, Object> values = new HashMap<>();

	public boolean has(@NotNull String name) {
		return values.get(name) != null;
	}

	public void set(@NotNull String name, Object value) {
		values.put(name, value);
	}

	/** The preview colours, CSS variable name to value; null if none are set. */
	@SuppressWarnings("unchecked")
	public Map<String, String> getColors() {
		return (Map<String, String>) values.get("colors");
	}
}
