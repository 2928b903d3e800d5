package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Where a logged-in user goes when no other target was requested: the admin dashboard.
 */
public final class DefaultRedirect {

	private DefaultRedirect() {
	}

	@NotNull
	public static String getUrl() {
		return "/rest/v1/Dashboard";
	}
}
