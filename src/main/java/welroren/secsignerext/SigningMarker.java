package welroren.secsignerext;

/**
 * Empty marker interface that declares no methods.
 */
public interface SigningMarker {
}
