package welroren.secsignerext;

/**
 * Content printed in several copies.
 */
public interface CopyCounter {

	/**
	 * @return the number of copies
	 */
	int getCount();
}
