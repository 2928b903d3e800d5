package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A cookie to set on a response. A null value is the cookie's default, empty (a session's cookie
 * that is reset so that it names no session); a null path stands for "/".
 */
public class CookieSpec {

	@NotNull
	private final String name;
	@Nullable
	private final String value;
	@Nullable
	private final String path;
	private final boolean httpOnly;
	private final boolean secure;
	private final boolean sameSiteStrict;

	public CookieSpec(@NotNull String name, @Nullable String value, @Nullable String path, boolean httpOnly, boolean secure, boolean sameSiteStrict) {
		this.name = name;
		this.value = value;
		this.path = path;
		this.httpOnly = httpOnly;
		this.secure = secure;
		this.sameSiteStrict = sameSiteStrict;
	}

	@NotNull
	public String getName() {
		return name;
	}

	@Nullable
	public String getValue() {
		return value;
	}

	/** The Set-Cookie header value with {@code actualValue} as the value. */
	@NotNull
	public String toHeaderValue(@Nullable String actualValue) {
		return name + "=" + (actualValue == null ? "" : actualValue) + "; Path=" + (path == null ? "/" : path)
				+ (httpOnly ? "; HttpOnly" : "") + (secure ? "; Secure" : "") + (sameSiteStrict ? "; SameSite=Strict" : "; SameSite=Lax");
	}
}
