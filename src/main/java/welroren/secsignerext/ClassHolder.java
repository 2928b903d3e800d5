package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rules that turn attributes of objects of the held class into maps: each rule maps the attribute
 * key and the object to a map that is either merged into the object's map (flattened) or put
 * under the key.
 */
public class ClassHolder<T> {

	private record Rule<T>(BiFunction<String, T, Map<String, Object>> function, boolean flattened) {
	}

	@NotNull
	private final Class<T> heldClass;
	@NotNull
	private final Map<String, Rule<T>> rules = new HashMap<>();

	public ClassHolder(@NotNull Class<T> heldClass) {
		this.heldClass = heldClass;
	}

	@NotNull
	public Class<T> getHeldClass() {
		return heldClass;
	}

	public void addRule(@NotNull String key, @NotNull BiFunction<String, T, Map<String, Object>> function, boolean flattened) {
		rules.put(key, new Rule<>(function, flattened));
	}

	public boolean handles(@NotNull String key) {
		return rules.containsKey(key);
	}

	public boolean isFlattened(@NotNull String key) {
		return rules.get(key).flattened();
	}

	@NotNull
	public String getMapKey(@NotNull String key) {
		return key;
	}

	@Nullable
	public Map<String, Object> createMap(@NotNull String key, @NotNull T object) {
		return rules.get(key).function().apply(key, object);
	}
}
