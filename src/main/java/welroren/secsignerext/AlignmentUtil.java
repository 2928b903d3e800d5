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

	private static final String[] HORIZONTAL = { "left", "center", "right" };
	private static final String[] VERTICAL = { "top", "middle", "bottom" };

	/** @return the code of a horizontal alignment name (0 left, 1 center, 2 right), or null if unknown */
	@Nullable
	public static Long parseHorizontal(@Nullable String alignment) {
		return indexOf(HORIZONTAL, alignment);
	}

	/** @return the code of a vertical alignment name (0 top, 1 middle, 2 bottom), or null if unknown */
	@Nullable
	public static Long parseVertical(@Nullable String alignment) {
		return indexOf(VERTICAL, alignment);
	}

	public static boolean isTop(@Nullable Long vertical) {
		return vertical != null && vertical == 0L;
	}

	public static boolean isBottom(@Nullable Long vertical) {
		return vertical != null && vertical == 2L;
	}

	/** @return the CSS value of a horizontal alignment code; "center" if unknown */
	public static String toCss(@Nullable Long horizontal) {
		return horizontal == null || horizontal < 0 || horizontal > 2 ? "center" : HORIZONTAL[horizontal.intValue()];
	}

	@Nullable
	private static Long indexOf(String[] names, @Nullable String alignment) {
		String a = format(alignment);
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(a)) {
				return (long) i;
			}
		}
		return null;
	}
}
