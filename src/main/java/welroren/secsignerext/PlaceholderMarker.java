/*
 * Empty class with only a no-argument constructor; it carries no state or behaviour.
 */
package welroren.secsignerext;

public class PlaceholderMarker {
	
	public PlaceholderMarker() {}
	
}
