/*
 * Optional session flags that steer profile lookup; each flag defaults to false.
 */
package welroren.secsignerext;

public interface IdProfileSourceFlags {

	default boolean isProfileRequired() {
		return false;
	}

	default boolean isProfileSkipped() {
		return false;
	}

	default boolean isProfileLookedUp() {
		return false;
	}
}
