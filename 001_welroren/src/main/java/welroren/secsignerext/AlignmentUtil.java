package welroren.secsignerext;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the stored alignments of logos and texts, given as "horizontal[,vertical]".
 */
public final class AlignmentUtil {

	private AlignmentUtil() {
	}

	/** @return the horizontal alignment ("left", "center", "right") as CSS value, or null if unset */
	@Nullable
	public static String format(@Nullable String alignment) {
		return alignment == null || alignment.isBlank() ? null : alignment.split(",")[0].trim().toLowerCase(Locale.ROOT);
	}
}
