package welroren.secsignerext;

import java.util.Map;

/**
 * Ids of the runtimes of a contingent package (column runtime).
 */
public final class RuntimeType {

	public static final Long MONTHLY = 1L;
	public static final Long YEARLY = 2L;
	public static final Long UNLIMITED = 3L;

	private static final Map<Long, String> NAMES = Map.of(MONTHLY, "Monthly", YEARLY, "Yearly", UNLIMITED, "Unlimited");

	private RuntimeType() {
	}

	/** @return the name shown for the runtime id, or the id itself if it is unknown */
	public static String toDisplayName(Long runtimeId) {
		return NAMES.getOrDefault(runtimeId, String.valueOf(runtimeId));
	}
}
