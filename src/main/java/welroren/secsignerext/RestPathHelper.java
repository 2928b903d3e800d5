package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for REST paths of the form {@code /rest/[<area>/]v<N>/<Resource>/<segments>}.
 */
public final class RestPathHelper {

	private RestPathHelper() {
	}

	/** The part of the path after "/rest/[<area>/]v<N>/", e.g. "SecSignId/12"; the path itself if it is no REST path. */
	@NotNull
	public static String toRelativePath(@NotNull String link) {
		String[] segments = link.split("/");
		for (int i = 1; i < segments.length && i <= 3; i++) {
			if (segments[i].matches("v\\d+") && "rest".equals(segments[1])) {
				StringBuilder rest = new StringBuilder();
				for (int j = i + 1; j < segments.length; j++) rest.append(j > i + 1 ? "/" : "").append(segments[j]);
				return rest.toString();
			}
		}
		return link;
	}
}
