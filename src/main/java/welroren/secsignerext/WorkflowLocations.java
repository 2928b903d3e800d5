package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * The input locations of workflow metadata types. A location is named by the decimal form of its
 * id.
 */
public final class WorkflowLocations {

	private WorkflowLocations() {
	}

	/** @return the id of the location, or null for a name that is no id */
	@Nullable
	public static Long idForShortName(@Nullable String shortName) {
		try {
			return shortName == null ? null : Long.valueOf(shortName.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
