package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * The features the server switches on or off in its settings, {@code feature.<name>=true|false}.
 * They are settings of the operator, not licence flags: a feature switched on here may still be
 * refused by the licence where the code checks it.
 */
public class ServerFeatures {

	@NotNull
	private final ServerSettings settings;

	public ServerFeatures(@NotNull ServerSettings settings) {
		this.settings = settings;
	}

	/** Whether the setting {@code feature.<name>} switches the feature on; unset gives the default. */
	public boolean isEnabled(@NotNull String name, boolean defaultValue) {
		return settings.getBoolean("feature." + name, defaultValue);
	}

	/** The login with password and the SecSign ID app ({@code feature.login}); on unless switched off. */
	public boolean isLoginEnabled() {
		return isEnabled("login", true);
	}

	/** The login with FIDO authenticators ({@code feature.fido}); off unless switched on. */
	public boolean isFidoEnabled() {
		return isEnabled("fido", false);
	}

	/** The login with a one-time password sent by e-mail ({@code feature.mailOtp}); off unless switched on. */
	public boolean isMailOtpEnabled() {
		return isEnabled("mailOtp", false);
	}

	/** The login with time-based one-time passwords ({@code feature.totp}); off unless switched on. */
	public boolean isTotpEnabled() {
		return isEnabled("totp", false);
	}
}
