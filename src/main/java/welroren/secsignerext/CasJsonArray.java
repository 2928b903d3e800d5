package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * A JSON array.
 */
public class CasJsonArray extends JsonValue implements Iterable<JsonValue> {

	@NotNull
	private final List<JsonValue> elements = new ArrayList<>();

	public CasJsonArray() {
		super(null);
	}

	public void add(@NotNull JsonValue value) {
		elements.add(value);
	}

	public int size() {
		return elements.size();
	}

	@NotNull
	public JsonValue get(int index) {
		return elements.get(index);
	}

	/**
	 * @throws JsonParseException if the element is no object
	 */
	@NotNull
	public JsonObject getObject(int index) throws JsonParseException {
		JsonValue v = elements.get(index);
		if (!(v instanceof JsonObject)) {
			throw new JsonParseException("JSON array element " + index + " is no object.");
		}
		return (JsonObject) v;
	}

	@Override
	@NotNull
	public Iterator<JsonValue> iterator() {
		return elements.iterator();
	}

	/**
	 * @return the elements' texts (numbers and booleans as written; JSON null as null)
	 * @throws JsonParseException if an element is an object or array
	 */
	@NotNull
	public List<String> getStringValues() throws JsonParseException {
		List<String> l = new ArrayList<>();
		for (JsonValue v : elements) {
			if (v instanceof JsonObject || v instanceof CasJsonArray) {
				throw new JsonParseException("JSON array element is no string.");
			}
			l.add(v.getValue() == null ? null : v.getValue().toString());
		}
		return l;
	}

	/** @return the elements as Java values */
	@NotNull
	public List<Object> toList() {
		List<Object> l = new ArrayList<>();
		elements.forEach(v -> l.add(JsonObject.toJava(v)));
		return l;
	}

	@Override
	public String toString() {
		return elements.stream().map(JsonValue::toString).collect(Collectors.joining(",", "[", "]"));
	}
}
