package welroren.secsignerext;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Starts the server: reads the settings file (first argument, default
 * {@code conf/server.properties}), opens or creates the embedded database in the data folder and
 * starts the web server on its port.
 */
public final class ServerMain {

	/** Connection ID of the server's main database in the settings. */
	public static final String DATABASE_ID = "main";

	private ServerMain() {
	}

	public static void main(String[] args) throws Exception {
		WebServer webServer = start(Path.of(args.length > 0 ? args[0] : "conf/server.properties"));
		webServer.join();
	}

	/**
	 * Starts the server with the settings of the given file.
	 *
	 * @return the running web server
	 */
	@NotNull
	public static WebServer start(@NotNull Path settingsFile) throws Exception {
		Logger.info("Reading the settings from " + settingsFile.toAbsolutePath());
		ServerSettings settings = ServerSettings.load(settingsFile);
		ServerContext.create(settings);
		Path dataFolder = Files.createDirectories(Path.of(settings.getDataFolder()));
		System.setProperty("derby.system.home", dataFolder.toAbsolutePath().toString());

		RequestContext.setDatabase(new DerbyDatabase(settings, RequestContext.getCurrent(), DATABASE_ID, DATABASE_ID));

		WebServer webServer = new WebServer(false);
		webServer.start();
		return webServer;
	}
}
