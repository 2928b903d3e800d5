/*
 * Empty class with no fields or methods, so instances carry no state.
 */
package welroren.secsignerext;

public class ThumbnailPlaceholder {
}
