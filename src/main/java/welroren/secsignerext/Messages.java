package welroren.secsignerext;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

/**
 * The texts by message number, from the resource bundle {@code messages} (messages.properties,
 * messages_de.properties, ...). A number without text gives "[number]".
 */
public final class Messages {

	private Messages() {
	}

	/** The text of the message number in the language ("en", "de", ...), with the arguments put in for {0}, {1}, .... */
	@NotNull
	public static String getMessage(@NotNull String language, int messageId, Object... args) {
		try {
			String text = ResourceBundle.getBundle("messages", Locale.forLanguageTag(language)).getString(String.valueOf(messageId));
			return args.length == 0 ? text : MessageFormat.format(text, args);
		} catch (MissingResourceException e) {
			return "[" + messageId + "]";
		}
	}

	/** The text stored under the key (such as a service's error code) in the default language, or the key itself. */
	@NotNull
	public static String lookup(@NotNull String key) {
		try {
			return ResourceBundle.getBundle("messages").getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/** The text of the message number in the server's default language. */
	@NotNull
	public static String getText(int messageId) {
		return getMessage(Locale.getDefault().getLanguage(), messageId);
	}

	/** The text of the message number with {0} replaced by the argument. */
	@NotNull
	public static String formatWithArg(int messageId, String arg) {
		return formatWithArgs(messageId, new String[] {arg});
	}

	/** The text of the message number with {0}, {1}, ... replaced by the arguments. */
	@NotNull
	public static String formatWithArgs(int messageId, String[] args) {
		return java.text.MessageFormat.format(getText(messageId).replace("'", "''"), (Object[]) args);
	}

	/** The page a failed login at the path goes back to: the login page. */
	@NotNull
	public static String baseErrorUrl(@NotNull String path) {
		Logger.debug("Login at " + path + " failed; back to the login page.");
		return LoginUrls.getLoginUrl();
	}

	/** The login page showing the error of the message number. */
	@NotNull
	public static String errorUrl(int messageId) {
		return appendErrorCode(LoginUrls.getLoginUrl(), messageId);
	}

	/** The URL with the message number of an error as parameter "errorcode". */
	@NotNull
	public static String appendErrorCode(@NotNull String url, int messageId) {
		return url + (url.contains("?") ? "&" : "?") + "errorcode=" + messageId;
	}

	/** The URL with the message number of an error and its detail (put in for {0}) as parameters. */
	@NotNull
	public static String appendErrorCodeWithDetail(@NotNull String url, int messageId, @NotNull String detail) {
		return appendErrorCode(url, messageId) + "&errordetail=" + StringUtils.urlEncode(detail);
	}
}
