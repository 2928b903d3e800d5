package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * The URLs and URL keys of organisations.
 */
public final class UrlUtils {

	private UrlUtils() {
	}

	/** @return the key that names the organisation in URLs and caches: "org" and its ID */
	@NotNull
	public static String orgKey(@NotNull Long orgId) {
		return "org" + orgId;
	}
}
