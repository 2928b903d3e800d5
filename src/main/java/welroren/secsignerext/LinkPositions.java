package welroren.secsignerext;

/**
 * The positions of the theme's links on the pages.
 */
public final class LinkPositions {

	/** The footer: the position of the imprint and privacy policy links. */
	public static final Integer DEFAULT = 0;

	private LinkPositions() {
	}
}
