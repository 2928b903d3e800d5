package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Puts the text a message answers to in front of the answer, each of its lines marked with "> ".
 */
public final class ReplyFormatter {

	public static final ReplyFormatter FORMATTER = new ReplyFormatter();

	private ReplyFormatter() {
	}

	/** For example, "Hi\nthere" and "Hello" give "> Hi\n> there\n\nHello". */
	@NotNull
	public String quote(@NotNull String quoted, @NotNull String reply) {
		return "> " + quoted.replace("\n", "\n> ") + "\n\n" + reply;
	}
}
