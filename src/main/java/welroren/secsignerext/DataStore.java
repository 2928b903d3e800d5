package welroren.secsignerext;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Values the views of one ViewNavigator share, by name.
 */
public class DataStore extends ConcurrentHashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
