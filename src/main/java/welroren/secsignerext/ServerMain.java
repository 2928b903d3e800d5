package welroren.secsignerext;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgSchedule;
import welroren.bo.Schedule;

/**
 * Starts the server: reads the settings file (first argument, default
 * {@code conf/server.properties}), opens or creates the embedded database in the data folder, runs
 * the start checks over the stored orgs and starts the web server on its port, with TLS if the settings name server keys, and the SecSign ID
 * server on its own, the schedule threads of the database's schedules, the Stripe fulfilment
 * queue, and the SMTP signing gateway and mail inbox if the settings name their ports.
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

		WebServer webServer;
		if (settings.getServerKeyFileName(0) == null) {
			webServer = new WebServer(false);
		} else {
			// TLS with the chains of the settings, chosen by SNI; sessions resumable for a day
			AcmeTlsServer tls = new AcmeTlsServer(RequestContext.getCurrent(), RequestContext.getSecureRandom(), 86_400_000L);
			SSLSocketFactory factory = tls.createSslContext().getSocketFactory();
			webServer = new WebServer(true) {
				@Override
				protected boolean isSecure() {
					return true;
				}

				@Override
				protected Socket acceptSocket(boolean ssl) throws IOException {
					SSLSocket socket = (SSLSocket) factory.createSocket(super.acceptSocket(ssl), null, true);
					tls.configure(socket);
					return socket;
				}
			};
		}
		OrgConfigService.initConfigs();
		checkOrgs(RequestContext.getCurrent());
		webServer.start();
		startIdServer();
		startSchedules(RequestContext.getCurrent());
		StripeFulfillmentQueue.ensureStarted();
		SmtpSignGateway.start(RequestContext.getCurrent());
		SmtpInboxListener.start(RequestContext.getCurrent());
		// The yearly counters run only under a licence; without one every counted feature refuses.
		LicenceInfo licence = ServerContext.getInstance().getLicence().getLicenceInfo();
		if (licence != null) {
			LicenceCounters.initialize(licence);
		}
		settings.setStarted(true);
		return webServer;
	}

	/**
	 * Runs the start checks over the stored orgs: each gets its default e-mail groups and the
	 * default patterns the licence makes available, and a generic user group for each of its local
	 * and external groups.
	 */
	static void checkOrgs(@NotNull RequestContext context) throws Exception {
		Connection con = context.openConnection();
		try {
			DefaultEMailProvider.checkDefaultEMailPatterns(con);
			GenericUserGroupChecker.checkAll(context, con);
			context.commit(con);
		} finally {
			context.closeConnection(con);
		}
	}

	/**
	 * Starts the SecSign ID server, which keeps the login and signer sessions, on its port with its
	 * session monitor.
	 *
	 * @return the running ID server
	 */
	@NotNull
	static SecSignIdServer startIdServer() throws Exception {
		SecSignIdServer idServer = new SecSignIdServer(false);
		idServer.start();
		idServer.startSessionMonitor();
		return idServer;
	}

	/**
	 * Starts a schedule thread for every row of Schedule and OrgSchedule; a schedule without
	 * runsPerWeek runs every {@code scheduleInterval}. A schedule the licence refuses is logged and
	 * left out.
	 *
	 * @return the started schedule threads
	 */
	@NotNull
	static List<ServerScheduleThread> startSchedules(@NotNull RequestContext context) throws Exception {
		List<ServerScheduleThread> threads = new ArrayList<>();
		Connection con = context.openConnection();
		try {
			List<Schedule> schedules = new ScheduleDao(context, null).findByExample(new Schedule(), con);
			schedules.addAll(new OrgScheduleDao(context, null).findByExample(new OrgSchedule(), con));
			for (Schedule schedule : schedules) {
				ServerScheduleThread thread = startSchedule(context, schedule);
				if (thread != null) {
					threads.add(thread);
					ScheduledOrgTask.register(thread);
				}
			}
		} finally {
			context.closeConnection(con);
		}
		return threads;
	}

	/**
	 * Starts the thread of the schedule; without runsPerWeek it runs every {@code scheduleInterval}.
	 *
	 * @return the thread, or null when the schedule is refused (its licence) or cannot start
	 */
	@Nullable
	static ServerScheduleThread startSchedule(@NotNull RequestContext context, @NotNull Schedule schedule) {
		long interval = Math.max(1, context.getServerSettings().getScheduleInterval());
		int runsPerWeek = schedule.getRunsPerWeek() != null ? schedule.getRunsPerWeek()
				: (int) Math.max(1, 7L * 24 * 60 * 60 * 1000 / interval);
		try {
			return new ServerScheduleThread(context, schedule, new RetentionPolicy(runsPerWeek),
					String.valueOf(context.getServerId()), false);
		} catch (ServiceException | RuntimeException e) {
			Logger.error("Schedule '" + schedule.getName() + "' not started: " + e.getMessage());
			return null;
		}
	}
}
