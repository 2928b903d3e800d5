/*
 * Declares an empty class with no members of its own.
 */
package welroren.secsignerext;

public class EmptyMarker {
}
