package welroren.secsignerext;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Decides whether a request is served at all: paths starting with a prefix of the setting
 * {@code deniedPaths} are refused, and so are paths leading out of the server's root.
 */
public final class RequestFilter {

	private RequestFilter() {
	}

	public static boolean accepts(@NotNull EntityKind target, @NotNull HttpRequest3 request, Long layoutId) {
		String path = target.getPath();
		if (!path.startsWith("/") || Arrays.asList(path.split("/")).contains("..")) {
			return false;
		}
		String denied = ServerContext.getInstance().getSettings().getDeniedPaths();
		return Arrays.stream(denied.split(",")).map(String::trim).noneMatch(p -> !p.isEmpty() && path.startsWith(p));
	}
}
