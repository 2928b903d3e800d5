package welroren.secsignerext;

/**
 * Request scoped listener handed to the external directories and group checks for the mails
 * their lookups trigger; a request replaces it in {@link ServiceLocator} to silence them.
 */
public interface EmailNotificationListener {
}
