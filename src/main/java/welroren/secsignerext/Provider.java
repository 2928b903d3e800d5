package welroren.secsignerext;

/**
 * Marker of a request-scoped provider binding; {@link EmptyProvider} is the one that supplies
 * nothing.
 */
public interface Provider {
}
