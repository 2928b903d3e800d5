package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * The URL of the dashboard login page.
 */
public final class LoginUrls {

	private LoginUrls() {
	}

	@NotNull
	public static String getLoginUrl() {
		return "/rest/login/v1/Login";
	}
}
