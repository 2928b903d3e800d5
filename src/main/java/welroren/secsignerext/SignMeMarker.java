/*
 * Empty marker interface with no members; implementing it only adds the type.
 */
package welroren.secsignerext;

public interface SignMeMarker {
	
}
