package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * A JSON value: a string, number, boolean or null here; objects and arrays are
 * {@link JsonObject} and {@link CasJsonArray}.
 */
public class JsonValue {

	/** String, Long, Double, Boolean or null. */
	@Nullable
	private final Object value;

	public JsonValue(@Nullable Object value) {
		this.value = value;
	}

	/** @return the Java value: String, Long, Double, Boolean or null */
	@Nullable
	public Object getValue() {
		return value;
	}

	/** @return the value as JSON text */
	@Override
	public String toString() {
		if (value instanceof String) {
			StringBuilder sb = new StringBuilder("\"");
			for (char c : ((String) value).toCharArray()) {
				switch (c) {
					case '"': sb.append("\\\""); break;
					case '\\': sb.append("\\\\"); break;
					case '\n': sb.append("\\n"); break;
					case '\r': sb.append("\\r"); break;
					case '\t': sb.append("\\t"); break;
					default: sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
				}
			}
			return sb.append('"').toString();
		}
		return String.valueOf(value);
	}
}
