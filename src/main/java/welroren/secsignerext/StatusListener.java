package welroren.secsignerext;

/**
 * A listener that gives the user the possibility to change the status text.
 * 
 */

public interface StatusListener {
	public void reportStatus(String status);
}
