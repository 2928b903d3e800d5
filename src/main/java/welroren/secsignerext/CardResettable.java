/*
 * Lets a card type expose a no-argument reset operation.
 */
package welroren.secsignerext;

public interface CardResettable {

	public void reset();
	
}
