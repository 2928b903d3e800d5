package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Identity state of an account at a provider whose identity checks are not queried (CSC API
 * providers): the state is given as it is known.
 */
public class UnknownProviderState extends BaseState {

	@NotNull
	public static UnknownProviderState of(boolean existing, boolean active) {
		UnknownProviderState state = new UnknownProviderState();
		state.setSignerExisting(existing);
		state.setSignerActive(active);
		return state;
	}
}
