package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * The initial password of a generated soft key and where it is sent: the e-mail address or the
 * mobile number the certificate profile asks for, each null when not used.
 */
public class InitPasswordInfo {

	@Nullable
	private final String emailAddress;
	@Nullable
	private final String mobilePhoneNr;
	@Nullable
	private final String initialPassword;

	public InitPasswordInfo(@Nullable String emailAddress, @Nullable String mobilePhoneNr, @Nullable String initialPassword) {
		this.emailAddress = emailAddress;
		this.mobilePhoneNr = mobilePhoneNr;
		this.initialPassword = initialPassword;
	}

	@Nullable
	public String getEmailAddress() {
		return emailAddress;
	}

	@Nullable
	public String getMobilePhoneNr() {
		return mobilePhoneNr;
	}

	@Nullable
	public String getInitialPassword() {
		return initialPassword;
	}

	/** @return the initial password when it goes to a mobile number (a PIN by SMS), else null */
	@Nullable
	public String getInitialPin() {
		return mobilePhoneNr != null ? initialPassword : null;
	}

	/** @return the initial password when it goes to an e-mail address, else null */
	@Nullable
	public String getInitialSecret() {
		return emailAddress != null ? initialPassword : null;
	}
}
