package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A placeholder a mail pattern may contain, named by its key (e.g. "WORKFLOW_NAME").
 */
public final class MailPlaceholder {

	@NotNull private final String name;

	private MailPlaceholder(@NotNull String name) {
		this.name = Objects.requireNonNull(name, "Placeholder name must not be null.");
	}

	@NotNull
	public static MailPlaceholder of(@NotNull String name) {
		return new MailPlaceholder(name);
	}

	@NotNull
	public String getName() {
		return name;
	}
}
