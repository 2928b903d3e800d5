package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A JSON object: its members in the order they were read.
 */
public class JsonObject extends JsonValue {

	@NotNull
	private final Map<String, JsonValue> members = new LinkedHashMap<>();

	public JsonObject() {
		super(null);
	}

	public void put(@NotNull String name, @NotNull JsonValue value) {
		members.put(name, value);
	}

	public boolean has(@NotNull String name) {
		return members.containsKey(name);
	}

	/** @return the member, or null if there is none */
	@Nullable
	public JsonValue get(@NotNull String name) {
		return members.get(name);
	}

	/**
	 * @return the member's text (numbers and booleans as written), or null if it is missing or
	 *         JSON null
	 * @throws JsonParseException if the member is an object or array
	 */
	@Nullable
	public String getString(@NotNull String name) throws JsonParseException {
		JsonValue v = members.get(name);
		if (v instanceof JsonObject || v instanceof CasJsonArray) {
			throw new JsonParseException("JSON member '" + name + "' is no string.");
		}
		return v == null || v.getValue() == null ? null : v.getValue().toString();
	}

	/**
	 * @return the member object, or null if it is missing or JSON null
	 * @throws JsonParseException if the member is no object
	 */
	@Nullable
	public JsonObject getObject(@NotNull String name) throws JsonParseException {
		return as(name, JsonObject.class);
	}

	/**
	 * @return the member array, or null if it is missing or JSON null
	 * @throws JsonParseException if the member is no array
	 */
	@Nullable
	public CasJsonArray getArray(@NotNull String name) throws JsonParseException {
		return as(name, CasJsonArray.class);
	}

	@Nullable
	private <T extends JsonValue> T as(@NotNull String name, @NotNull Class<T> type) throws JsonParseException {
		JsonValue v = members.get(name);
		if (v == null || (v.getClass() == JsonValue.class && v.getValue() == null)) {
			return null;
		}
		if (!type.isInstance(v)) {
			throw new JsonParseException("JSON member '" + name + "' is no " + (type == JsonObject.class ? "object." : "array."));
		}
		return type.cast(v);
	}

	@NotNull
	public Map<String, JsonValue> getMembers() {
		return members;
	}

	/**
	 * @return the members as Java values: maps, lists, strings, numbers, booleans and nulls
	 */
	@NotNull
	public Map<String, Object> toMap() {
		Map<String, Object> m = new LinkedHashMap<>();
		members.forEach((k, v) -> m.put(k, toJava(v)));
		return m;
	}

	@Nullable
	static Object toJava(@NotNull JsonValue v) {
		if (v instanceof JsonObject) {
			return ((JsonObject) v).toMap();
		}
		if (v instanceof CasJsonArray) {
			return ((CasJsonArray) v).toList();
		}
		return v.getValue();
	}

	@Override
	public String toString() {
		return members.entrySet().stream().map(e -> new JsonValue(e.getKey()) + ":" + e.getValue())
				.collect(Collectors.joining(",", "{", "}"));
	}
}
