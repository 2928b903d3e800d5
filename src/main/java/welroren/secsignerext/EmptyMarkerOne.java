/*
 * Declares an empty public class with no fields or methods.
 */
package welroren.secsignerext;

public class EmptyMarkerOne {
}
