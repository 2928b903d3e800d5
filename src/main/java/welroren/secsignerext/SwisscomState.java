package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Identity state of a Swisscom account: Swisscom identifies the signer itself during signing, so
 * the state only says whether the signer can be used.
 */
public class SwisscomState extends BaseState {

	@NotNull
	public static SwisscomState of(boolean active) {
		SwisscomState state = new SwisscomState();
		state.setSignerExisting(active);
		state.setSignerActive(active);
		return state;
	}
}
