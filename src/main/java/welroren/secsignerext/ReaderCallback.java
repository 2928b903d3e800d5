package welroren.secsignerext;

/**
 * Receives the progress of a card reader search.
 */
public interface ReaderCallback {

	/** step 0 when trying the named library starts, 1 when it is done */
	void reportProgress(int step, String what);

	void readerNotFound(String readerName);
}
