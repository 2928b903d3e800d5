package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Something that hands out the services registered for a class.
 */
public interface ServiceContainer {

	/**
	 * @return the service registered for the class
	 */
	<T> T resolve(@NotNull Class<T> requestedClass) throws RestException;
}
