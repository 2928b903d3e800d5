package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.common.GeneralOptions;

/**
 * What the views of the desktop signer share: the host that shows them, the options and the data store.
 */
public class CoreContext {

	@NotNull
	private final ViewHost viewHost;
	@NotNull
	private final GeneralOptions options;
	@NotNull
	private final DataStore dataStore = new DataStore();

	public CoreContext(@NotNull ViewHost viewHost, @NotNull GeneralOptions options) {
		this.viewHost = viewHost;
		this.options = options;
	}

	@NotNull
	public ViewHost getViewHost() {
		return viewHost;
	}

	/** @return the options of the application */
	@NotNull
	public GeneralOptions getAppConfig() {
		return options;
	}

	@NotNull
	public DataStore getDataStore() {
		return dataStore;
	}
}
