package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Process-wide state of the running server: its settings and the loader of its bundled resources.
 */
public final class ServerContext {

	private static volatile ServerContext instance;

	@NotNull
	private final ServerSettings settings;
	@NotNull
	private final ResourceLoader resourceLoader = new ResourceLoader();
	@NotNull
	private final LicenceContainer licence;

	private ServerContext(@NotNull ServerSettings settings) {
		this.settings = settings;
		this.licence = LicenceContainer.load(settings.getLicenceFile());
	}

	/**
	 * Makes the given settings the server's settings.
	 */
	@NotNull
	public static ServerContext create(@NotNull ServerSettings settings) {
		instance = new ServerContext(settings);
		return instance;
	}

	/**
	 * @throws IllegalStateException if the server has not been set up with {@link #create}
	 */
	@NotNull
	public static ServerContext getInstance() {
		ServerContext ctx = instance;
		if (ctx == null) {
			throw new IllegalStateException("The server context has not been created.");
		}
		return ctx;
	}

	@NotNull
	public ServerSettings getSettings() {
		return settings;
	}

	/** The licence read from the licence file at start; without one every licensed feature is refused. */
	@NotNull
	public LicenceContainer getLicence() {
		return licence;
	}

	@NotNull
	public ResourceLoader getResourceLoader() {
		return resourceLoader;
	}
}
