package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the browser name from an HTTP User-Agent header.
 */
public final class UserAgentParser {

	private UserAgentParser() {
	}

	/**
	 * @return Edge, Opera, Chrome, Firefox, Safari or Internet Explorer, checked in that order
	 *         (Chrome's header also names Safari, Edge's also Chrome); "unknown" for another or no
	 *         header
	 */
	@NotNull
	public static String parseBrowserName(@Nullable String userAgent) {
		if (userAgent == null) {
			return "unknown";
		}
		if (userAgent.contains("Edg/") || userAgent.contains("Edge/")) {
			return "Edge";
		}
		if (userAgent.contains("OPR/") || userAgent.contains("Opera")) {
			return "Opera";
		}
		if (userAgent.contains("Chrome/") || userAgent.contains("CriOS/")) {
			return "Chrome";
		}
		if (userAgent.contains("Firefox/") || userAgent.contains("FxiOS/")) {
			return "Firefox";
		}
		if (userAgent.contains("Safari/")) {
			return "Safari";
		}
		if (userAgent.contains("MSIE ") || userAgent.contains("Trident/")) {
			return "Internet Explorer";
		}
		return "unknown";
	}
}
