package welroren.secsignerext;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Gets and stores values by key through the given functions (for example a size-limited cache).
 */
public class PropertyAccessor<T> {

    private final Function<String, T> getter;
    private final BiConsumer<String, T> setter;

    public PropertyAccessor(Function<String, T> getter, BiConsumer<String, T> setter) {
        this.getter = getter;
        this.setter = setter;
    }

    public T get(String key) {
        return getter.apply(key);
    }

    public void set(String key, T value) {
        setter.accept(key, value);
    }
}
