package welroren.secsignerext;

/**
 * A {@code SessionStore} stores and loads data transfer objects by key.
 */
public interface SessionStore {
	/**
	 * Stores a data transfer object under the given key.
	 * 
	 * @param key the key to store the object under
	 * @param to  the data transfer object
	 */
	public void store(AttributeKey key, AbstractTO to);

	/**
	 * Loads the data transfer object stored under the given key.
	 * 
	 * @param key the key the object is stored under
	 * @return the data transfer object
	 * 
	 */
	public AbstractTO load(AttributeKey key);
}
