package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * The URL that ends the dashboard session: a DELETE on the login start step.
 */
public final class LogoutUrls {

	private LogoutUrls() {
	}

	@NotNull
	public static String getDefaultLogoutUrl() {
		return "/rest/login/v1/Start";
	}
}
