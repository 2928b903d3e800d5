/*
 * Empty class with only a no-argument constructor; it holds no state or behavior.
 */
package welroren.secsignerext;

public class UnusedMarkerA {
	public UnusedMarkerA() {
	}
}
