package welroren.secsignerext;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks on values that a request must carry.
 */
public final class ValueUtils {

	private ValueUtils() {
	}

	/**
	 * @return the value if it is not null
	 * @throws E the exception the supplier makes, if the value is null
	 */
	@NotNull
	public static <T, E extends Exception> T requireValue(@Nullable T value, @NotNull Supplier<E> error) throws E {
		if (value == null) {
			throw error.get();
		}
		return value;
	}
}
