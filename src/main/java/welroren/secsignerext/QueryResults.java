package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for the result lists of lookups that should match at most one row.
 */
public final class QueryResults {

	private QueryResults() {
	}

	/**
	 * The only element of the list; null for an empty list when emptyAllowed, otherwise a
	 * WorkflowException (404 for none, 409 for several matches of the key).
	 */
	@Nullable
	public static <T> T singleOrThrow(@NotNull List<T> results, @NotNull String type, Object key, boolean emptyAllowed) throws WorkflowException {
		if (results.size() > 1) {
			throw new WorkflowException("Found " + results.size() + " objects of type " + type + " for " + key + ", expected one.", 409);
		}
		if (results.isEmpty()) {
			if (emptyAllowed) {
				return null;
			}
			throw new WorkflowException("No object of type " + type + " found for " + key + ".", 404);
		}
		return results.get(0);
	}
}
