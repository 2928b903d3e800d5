package welroren.secsignerext;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The notification the SecSign ID app shows for an authentication session: a title, a text and
 * label/text pairs of metadata.
 */
public class PushMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String title;
	private final String text;
	private final List<String[]> metadata;

	public PushMessage(@NotNull String title, @NotNull String text, @NotNull List<String[]> metadata) {
		this.title = title;
		this.text = text;
		this.metadata = metadata;
	}

	@NotNull
	public String getTitle() {
		return title;
	}

	@NotNull
	public String getText() {
		return text;
	}

	/** @return the {label, text} pairs shown below the text */
	@NotNull
	public List<String[]> getMetadata() {
		return metadata;
	}
}
