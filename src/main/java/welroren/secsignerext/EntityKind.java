package welroren.secsignerext;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The target of a request: its link (the URL path) and its attributes (the query parameters).
 * Path parameters are the segments that follow a named segment, e.g. "12" in "/Portfolio/12".
 */
public class EntityKind {

	/** Separates entries in lists of resources or locations. */
	public static final char SEPARATOR = ',';

	@NotNull
	private final String link;
	@NotNull
	private final Map<String, String> attributes;

	public EntityKind(@Nullable String link, @Nullable Map<String, String> attributes) {
		this.link = link == null ? "/" : link;
		this.attributes = attributes == null ? Collections.emptyMap() : attributes;
	}

	@NotNull
	public String getLink() {
		return link;
	}

	/** The URL path, same as the link. */
	@NotNull
	public String getPath() {
		return link;
	}

	@NotNull
	public Map<String, String> getAttributes() {
		return attributes;
	}

	public boolean isRestRequest() {
		return link.startsWith("/rest/");
	}

	/** The path segment following the segment {@code key}, or null. */
	@Nullable
	public String getParameter(@NotNull String key) {
		String[] segments = link.split("/");
		for (int i = 0; i < segments.length - 1; i++) {
			if (key.equals(segments[i])) return segments[i + 1];
		}
		return null;
	}

	@Override
	public String toString() {
		return link;
	}
}
