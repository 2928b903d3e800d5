package welroren.secsignerext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads typed values from the parameters of a request.
 */
public final class ParamUtils {

	private ParamUtils() {
	}

	/**
	 * @param names the parameter's names, the preferred one first
	 * @return the number of the first of the names that has a non-blank value, or null if none has
	 * @throws WorkflowException (400) if that value is no number
	 */
	@Nullable
	public static Long getLongValue(@NotNull Map<String, Object> parameters, @NotNull String... names) throws WorkflowException {
		for (String name : names) {
			Object value = parameters.get(name);
			if (value instanceof Number) {
				return ((Number) value).longValue();
			}
			if (value != null && !value.toString().isBlank()) {
				try {
					return Long.valueOf(value.toString().trim());
				} catch (NumberFormatException e) {
					throw new WorkflowException("The parameter " + name + " is no number: " + value, 400, e);
				}
			}
		}
		return null;
	}
}
