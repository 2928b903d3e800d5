package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.secpki.bo.Email;

/**
 * The task bodies of the licensed schedule processes. A schedule names its process by the licence's
 * data process name (for example "welroren.workflow.bl.WorkflPortfolioBL.markExpiredPortfolios");
 * once the licence allows that name, the scheduler runs {@link #run} of this class, which hands the
 * organisation's schedule and the run's connection to the body of the named process.
 */
public class ScheduledTask {

	/** A task body: runs the process for the organisation's schedule on the connection. */
	private interface Body {
		void run(@NotNull ScheduledTask task, @NotNull OrgSchedule schedule, @NotNull Connection connection) throws Exception;
	}

	private static final Map<String, Body> BODIES = Map.of(
			"welroren.workflow.bl.WorkflPortfolioBL.markExpiredPortfolios",
			(task, schedule, con) -> ServiceLocator.getInstance().resolve(PortfolioExpiryChecker.class).markExpiredPortfolios(schedule, con),
			"welroren.workflow.bl.WorkflPortfolioBL.sendExpirationWarningEmails",
			(task, schedule, con) -> ServiceLocator.getInstance().resolve(ExpirationWarningSender.class).sendExpirationWarnings(schedule, con),
			"welroren.workflow.bl.WorkflPortfolioBL.deleteExpiredSignaturePortalPortfolios",
			(task, schedule, con) -> new WorkflowPortfolioService2(task.context, task.dbSessionConfig).deleteExpiredPortfolios(schedule, con),
			"welroren.secsignid.service.signatureportal.SignaturePortalPortfolioDelegationService.delegateForInactiveUsers",
			(task, schedule, con) -> ServiceLocator.getInstance().resolve(SignaturePortalAutomaticDelegationService.class).delegateAbsentUsers(schedule),
			"welroren.secsignid.service.idserver.UserContingentService.deactivateInvalidPackagesAndRemoveUserGroups",
			(task, schedule, con) -> ServiceLocator.getInstance().resolve(UserContingentManager.class).deactivateUserContingentPackages(schedule.getOrgId()),
			"welroren.mobile.bl.TransRelHstryBL.deleteTransactionHistoryOfSecSignIDUsers",
			(task, schedule, con) -> new TransRelHstryBL(task.context, task.dbSessionConfig).deleteOldTransactionHistory(schedule, con),
			"welroren.secpki.bl.RemoteSigHstryBL.deleteRemoteSignatureHistory",
			(task, schedule, con) -> ServiceLocator.getInstance().resolve(SignatureHistoryService2.class).deleteExpiredEntries(schedule, con),
			"welroren.secsignid.service.EmailKnowledgeService.analyzeStoredMails",
			(task, schedule, con) -> ServiceLocator.getInstance().resolve(EmailKnowledgeService.class).analyzeStoredMails(schedule.getOrgId()),
			"welroren.secpki.bl.EmailBL.signEmails",
			(task, schedule, con) -> task.signEmails(schedule, con));

	private final RequestContext context;
	private final DbSessionConfig dbSessionConfig;

	public ScheduledTask(RequestContext context, DbSessionConfig dbSessionConfig) {
		this.context = context;
		this.dbSessionConfig = dbSessionConfig;
	}

	/** Whether the process name has a task body here. */
	public static boolean hasBody(@NotNull String process) {
		return BODIES.containsKey(process);
	}

	/**
	 * Runs the body of the schedule's process, with the request context registered for the
	 * services the body resolves; without a server session the schedule acts for its organisation
	 * and no user.
	 */
	public void run(@NotNull OrgSchedule schedule, @NotNull Connection connection) throws Exception {
		Body body = BODIES.get(schedule.getProcess());
		if (body == null) {
			throw new ServiceException("No task body for the schedule process '" + schedule.getProcess() + "'.");
		}
		// The services get what a request gives them: its context, the server's session settings
		// and the defaults of the request-scoped parts; they replace those of an earlier run of the
		// worker thread.
		ServiceLocator locator = ServiceLocator.getInstance();
		locator.replaceRequestScoped(RequestContext.class, this.context);
		ScheduleSession scheduleSession = new ScheduleSession(schedule);
		locator.replaceRequestScoped(ServerConfig.class, this.dbSessionConfig != null ? this.dbSessionConfig : scheduleSession);
		locator.replaceRequestScoped(SessionContext.class, scheduleSession);
		locator.replaceRequestScoped(EmailNotificationListener.class, new EmailNotificationListener() {
		});
		locator.replaceRequestScoped(ExtLdapDirProvider.class, new ExtLdapDirProvider() {
		});
		locator.replaceRequestScoped(IdProfileSourceFlags.class, new IdProfileSourceFlags() {
		});
		locator.replaceRequestScoped(SignerAuthLookup.class, new SignerAuthLookup() {
		});
		locator.replaceRequestScoped(SecSignIdUseProvider.class, new SecSignIdUseProvider() {
		});
		Logger.info("Run the task body of '" + schedule.getProcess() + "' for org " + schedule.getOrgId() + ".");
		body.run(this, schedule, connection);
	}

	/**
	 * Signs each queued (unprocessed) e-mail of the organisation in a transaction of its own; the
	 * failures become the schedule's message.
	 */
	private void signEmails(@NotNull OrgSchedule schedule, @NotNull Connection connection) throws SQLException {
		SignatureService service = new SignatureService(this.context, this.dbSessionConfig);
		Email filter = new Email();
		filter.setOrgId(schedule.getOrgId());
		filter.setProcessed(Boolean.FALSE);
		LinkedList<String> errors = new LinkedList<>();
		for (Email email : service.findByExample(filter, connection)) {
			new SignEmailTask(errors, service, email, schedule).call();
		}
		if (!errors.isEmpty()) {
			schedule.setMessage(String.join("\n", errors));
		}
	}

	/** The session of a schedule run: the schedule's organisation, no user or client. */
	private static final class ScheduleSession implements ServerConfig, SessionContext {

		private final OrgSchedule schedule;

		ScheduleSession(@NotNull OrgSchedule schedule) {
			this.schedule = schedule;
		}

		@Override
		@NotNull
		public String getServerName() {
			return "Schedule " + schedule.getName();
		}

		@Override
		@NotNull
		public Long getPort() {
			return schedule.getOrgId();
		}

		@Override
		@NotNull
		public Long getHashKey() {
			return (long) java.util.Objects.hash(getLifetime());
		}

		@Override
		public Long getLifetime() {
			return null;
		}

		@Override
		public String getSecSignId() {
			return null;
		}

		@Override
		public String getHostName() {
			return null;
		}

		@Override
		public int getType() {
			return 0;
		}

		@Override
		public Long getOrgId() {
			return schedule.getOrgId();
		}

		@Override
		public Long getClientPort() {
			return null;
		}
	}
}
