package welroren.secsignerext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.AlertAdmin;
import welroren.bo.Schedule;
import welroren.bo.ScheduleLock;
import welroren.bo.ScheduleLog;

/**
 * Runs a scheduled process in a worker thread at the configured interval.
 */
public class ServerScheduleThread {
	private RequestContext context;
	private Schedule schedule;
	private RetentionPolicy retention;

	private Class processClass;
	private Method processMethod;

	private boolean stopped;
	private ScheduleWorkerThread thread;
	private boolean locked;

	public ServerScheduleThread(RequestContext context, Schedule schedule,
                         RetentionPolicy retention, String id, boolean immediate)
			throws ServiceException {
		this.context = context;
		this.schedule = schedule;
		this.retention = retention;

		// Determine class and method:

		String process = this.schedule.getProcess();
		// The process string is split at its last dot. For example, "a.b.Job.run" gives the class
		// "a.b.Job" and the method "run". A string without a dot makes substring throw.
		int ix = process.lastIndexOf('.');
		String className = process.substring(0, ix);
		String methodname = process.substring(ix + 1);

		Logger.info("Start schedule thread '" + this.schedule.getName() + "' for org " + this.schedule.getOrgId() + ".");

		// Verify that the related processes have an enabled licence:

		RequestContext.getCurrent();
		// The licence is checked before any class is loaded. A missing licence aborts construction
		// with code 15.
		if (!this.context.getLicence().isDataProcessAllowed(
				process, false, true)) {
			throw new ServiceException(15,
					"Licence missing for schedule thread '"
							+ this.schedule.getName() + "'.");
		}

		// A licensed process with a task body runs that body:
		if (ScheduledTask.hasBody(process)) {
			className = ScheduledTask.class.getName();
			methodname = "run";
		}

		// Any failure to load the class or find the method is logged and rethrown as
		// ServiceException, so no half-built schedule is returned.
		try {
			this.processClass = Class.forName(className);
			if (null != this.processClass) {
				// The process method must be public and take exactly the runtime class of this
				// schedule, then a Connection.
				Class[] parms = { 
                    this.schedule.getClass(), 
                    Connection.class 
                };
				this.processMethod = this.processClass.getMethod(methodname, parms);
				if (null == this.processMethod)
					Logger.alert("Cannot find method: " + className + "."
                            + methodname + " for schedule id " + this.schedule.getId());
			} else
				Logger.alert("Cannot find process class '" + this.schedule.getProcess()
                            + "' for schedule id " + this.schedule.getId());
		} catch (Exception ex) {
			String m = "Cannot initialize process class '"
					+ this.schedule.getProcess() + "' method '" + methodname
					+ "' for schedule with ID " + this.schedule.getId() + ": "
					+ ex.getMessage();
			Logger.alert(m);
			throw new ServiceException(m, ex);
		}

		// Is the schedule enabled (optional method "is<Method>Enabled" of the process class):

		String methodEnabled = "is"
				+ methodname.substring(0, 1).toUpperCase() +
                methodname.substring(1) + "Enabled";
		boolean enabled = true;

		// The check is optional. If the method is missing or throws, or the instance cannot be
		// built, only a warning is logged and the schedule stays enabled. For example, method
		// "run" is checked through "isRunEnabled".
		try {
			Method methodIsEnabled = this.processClass.getMethod(methodEnabled);
			if (null != methodIsEnabled) {
				// A separate instance is created only for this check. runSchedule creates a fresh
				// one for each run.
				Object o = createProcessInstance();
				if (null != o)
					enabled = ((Boolean) methodIsEnabled.invoke(o)).booleanValue();
			}
		} catch (Exception e) {
			Logger.warn("Could not call " + className + "." + methodEnabled
                            + " in order to check whether schedule '" + process
                            + "' for schedule with ID " + this.schedule.getId()
                            + " is enabled:" + e.getMessage());
		}

		if (enabled) {
			// Start the thread, at least the outer framework:
			this.thread = new ScheduleWorkerThread(this.schedule.getName(), this);
			// An immediate run executes synchronously inside the constructor, and the worker
			// thread is never started.
			if (immediate) {
				// Run immediately:
				this.runSchedule(false);
			} else {
				long interval = this.context.getServerSettings().getScheduleInterval();
				this.thread.setName(this.thread.getName() + ">" + id);
				this.thread.init(retention, interval);
				// stop() sets this flag. A schedule stopped before this point is never started.
				if (this.stopped) {
					Logger.info("schedule thread '" + this.schedule.getName()
							+ "' not started, because it was stopped already");
				} else {
					this.thread.start();
				}
			}
		} else
			Logger.notice("Schedule '" + process + "' for schedule with ID "
                    + this.schedule.getId() + " is not enabled.");
	}

	/**
	 * Returns the schedule for this scheduled task.
	 * 
	 * @return return the Schedule for the scheduled task.
	 */

	public Schedule getSchedule() {
		return this.schedule;
	}

	/**
	 * Calls the process to be scheduled.
	 * 
	 * @param force
	 *            Whether a lock of this server may be removed.
	 * @return False if running the process failed, otherwise true.
	 */
	public boolean runSchedule(boolean force) {

		// After stop(), runs are skipped but still reported as successful.
		if (this.stopped)
			return true;

		// Connection:

		Connection connection = null;

		// Register:

		DependencyRegistry reg = null;

		// Catch:

		try {
			Logger.info("Start schedule thread '" + this.schedule.getProcess() + "'");

			// Connection:

			RequestContext.getCurrent();

			// Each run uses its own connection, which the finally block always releases.
			connection = this.context.getDatabase().getPooledConnection();
			if (null == connection) {
				String m = "Scheduler '" + this.schedule.getProcess()
						+ "' cannot run, because no database connection is available.";
				Logger.alert(m);
				sendAlertEmail(this.schedule, m);
				return false;
			}

			// Register connection:

			reg = ServiceLocator.getInstance().registerRequestScopedAll(
					DependencyRegistration.create(Connection.class, connection));

			// Proceed:

			connection.setAutoCommit(false);

			// Auto-commit is off. The lock, the log insert and the log update each commit
			// explicitly.
			if (shouldRun(connection, force)) {
				// Insert an entry into the ScheduleLog table:
				ScheduleLog g = createScheduleLog(connection);

				// Returning here still releases the lock and connection in finally. The log entry
				// already inserted keeps no end time.
				Object o = createProcessInstance();
				if (null == o)
					return false;

				// The recorded last run is the worker's last run time, not the current time.
				this.schedule.setLastRun(new Date(this.thread.getLastRun()));
				// The message is cleared so that only a message set by the process triggers the
				// status email below.
				this.schedule.setMessage((String) null);

				Object[] parms = { 
                    this.schedule, 
                    connection 
                };
				// Work the process leaves uncommitted on this connection is committed by
				// updateScheduleLog. An exception from the process rolls it back in handleRunError
				// instead.
				this.processMethod.invoke(o, parms);

				// Update the log entry:
				g = updateScheduleLog(g, connection);

				// Send Email:
				String message = this.schedule.getMessage();

				if (null != message) {
					sendStatusEmail(g, message);
				} else {
					Boolean doIt = this.schedule.getNotifyOnSuccess();
					if (Boolean.TRUE.equals(doIt))
						sendStatusEmail(g, "Der Schedule '"
								+ this.schedule.getName()
								+ "' wurde erfolgreich ausgeführt");
				}
			} else {
				// Not running is not an error. This covers a lock held elsewhere, a run by another
				// server, or a missing licence, and the method still returns true.
				String m = "Failed to run the schedule '"
						+ this.schedule.getName() + "'.";
				this.schedule.setMessage(m);
			}

			Logger.info("Finish schedule thread '" + this.schedule.getProcess() + "'");
			return true;
		} catch (InvocationTargetException ite) {
			// Reflection wraps exceptions thrown by the process, so the cause carries the real
			// error.
			handleRunError(ite, ite.getCause(), connection);
			return false;
		} catch (Exception ex) {
			handleRunError(ex, null, connection);
			return false;
		} finally {
			// The lock is only released if shouldRun acquired it. This also holds when shouldRun
			// failed after taking the lock.
			if (null != connection && this.locked)
				releaseLock(connection);

			try {
				this.context.getDatabase().releaseConnection(connection);
			} catch (Exception ex) {
				Logger.alert(ex);
			}

			// Unregister connection in registery:

			ServiceLocator.getInstance().unregisterNested(reg);
		}
	}

	/**
	 * The process class needs a public constructor taking (RequestContext, DbSessionConfig). Each
	 * call creates a new instance.
	 */
	private final Object createProcessInstance()
            throws NoSuchMethodException, InstantiationException,
            IllegalAccessException, InvocationTargetException {
		Class[] parms = { welroren.secsignerext.RequestContext.class,
                welroren.secsignerext.DbSessionConfig.class };
		Constructor constructor = this.processClass.getConstructor(parms);
		Object[] arguments = { this.context, DbSessionConfig.getDefault() };
		Object instance = constructor.newInstance(arguments);
		if (null == instance)
			Logger.alert("Cannot create an instance of process class '"
                            + this.schedule.getProcess() + "' for schedule id "
                            + this.schedule.getId());
		return instance;
	}

	/**
	 * Handles an exception occured when running a scheduler.
	 * 
	 * @param ex
	 *            The exception.
	 * @param ite
	 *            The cause of an invocation error, may be {@code null}.
	 * @param connection
	 *            SQL-Connection.
	 */

	private final void handleRunError(Exception ex, Throwable ite,
                                      Connection connection) {
		// The text is chosen in order: the cause's toString(), then the exception's message, then
		// the exception's toString().
		String error = null;

		if (null != ite)
			error = ite.toString();

		if (null == error) {
			error = ex.getMessage();
			if (null == error)
				error = ex.toString();
		}

		Logger.alert(ex, "Error executing process: " + error);
		sendAlertEmail(this.schedule, "Scheduler, error executing process: "
                        + error);

		// Try to roll back, if possible:

		try {
			Logger.alert("Rollback scheduled process due to: " + error);
			this.context.getDatabase().rollback(connection, ex);
		} catch (SQLException ex2) {
			Logger.alert(ex2, "Rollback of scheduled process failed");
		}

		return;
	}

	/**
	 * Inserts a new scheduleLog entry into the database.
	 * 
	 * @param connection
	 *            SQL-Connection.
	 * @return The inserted entry.
	 */
    @NotNull
    private final ScheduleLog createScheduleLog(Connection connection) {
		// The entry is inserted and committed before the process runs. An entry with a start but
		// no end tells other servers that a run is in progress.
		ScheduleLog scheduleLog = new ScheduleLog();
		scheduleLog.setScheduleId(this.schedule.getId());

		try {
			// Initialize related data objects:
			ScheduleLogDao dao = new ScheduleLogDao(this.context, null);
			long id = this.context.getServerId();
			scheduleLog = dao.insert(scheduleLog, id, connection);

			// Prune old log information for that very schedule:
			if(this.retention != null) {
				// The retention policy gives the number of intervals per week;
				// the entries of the last 30 intervals are kept
				long step = 604800000 / this.retention.getRunsPerWeek();
				// Example: 7 runs per week gives a step of 86,400,000 ms (one day), so entries
				// older than 30 days are deleted.
				long cutoff = System.currentTimeMillis() - (30 * step);
				dao.deleteOlderThan(connection, this.schedule.getId().intValue(), id, new Timestamp(cutoff));
				Logger.debug("Pruned old ScheduleLog entries for schedule: " + this.schedule.getId());
			}
			// Commit:
			connection.commit();
		} catch (SQLException | ServiceException | ValidationException ex) {
			// Log errors are alerted and rolled back but not rethrown, so the scheduled run goes
			// on.
			handleLogError(ex, true, connection);
		}

		return scheduleLog;
	}

	/**
	 * Updates a ScheduleLog database entry.
	 * 
	 * @param scheduleLog
	 *            Entry to be updated, {@code scheduleLog} must not be
     *                    {@code null}.
	 * @param connection
	 *            SQL-Connection.
	 * @return Updated entry.
	 * @throws NullPointerException
	 *             If the {@code scheduleLog} is {@code null}.
	 */
    @NotNull
    private final ScheduleLog updateScheduleLog(@NotNull ScheduleLog scheduleLog,
			Connection connection) {
		Objects.requireNonNull(scheduleLog,
				"Cannot update ScheduleLog database entry. "
						+ "Given ScheduleLog object must not be null.");
		try {
			ScheduleLogDao dao = new ScheduleLogDao(this.context, null);
			// The end time is set after the process returns, so start and end span the process
			// run.
			scheduleLog.setEnd(new Timestamp(System.currentTimeMillis()));

			dao.update(scheduleLog, scheduleLog.getId(), connection);
			connection.commit();
		} catch (SQLException | ServiceException | ValidationException ex) {
			handleLogError(ex, false, connection);
		}

		return scheduleLog;
	}

	/**
	 * Attempts to handle an exception thrown in
     * {@link #createScheduleLog(Connection)} or {@link #updateScheduleLog(
     * ScheduleLog, Connection)}. Logs the exception with the logging-level
     * {@code ALERT}, sends an {@code AlertEmail} and tries to rollback the
     * connection.
	 * 
	 * @param exception
	 *            Thrown exception, must not be {@code null}.
	 * @param insert
	 *            Start or end log entry.
	 * @param connection
	 *            SQL-Connection.
	 * @throws NullPointerException
	 *             If {@code exception} is {@code null}.
	 */
	private final void handleLogError(@NotNull Exception exception,
			boolean insert, Connection connection) {
		Objects.requireNonNull(exception,
				"Cannot handle ScheduleLogError. Given exception must not be null.");
		sendAlertEmail(this.schedule, "Scheduler "
                        + (insert ? "insertScheduleLog" : "updateScheduleLog")
                        + ": " + exception);
		Logger.alert(exception, 
                 "Error when " + (insert ? "inserting" : "updating")
                        + " ScheduleLog entry.");
		try {
			context.getDatabase().rollback(connection, exception);
			Logger.alert("Rollback of transaction successful.");
		} catch (SQLException e1) {
			Logger.alert(e1, "Rollback of transaction failed.");
		}
	}

	/**
	 * Checks whether the scheduled task should run on this server. If the
     * schedule uses a lock, the lock is taken so that several SecPKI servers
     * do not run the task at the same time, and the schedule log is checked
     * for runs of other servers since the last run of this thread.
	 * 
	 * @param connection
     *            DB connection.
	 * @param force
     *            Whether a lock of this server may be removed.
	 * @return True, if the scheduled task should run, otherwise false.
	 */

	private final boolean shouldRun(Connection connection, boolean force) {
		// The licence is checked again on every run, not only at construction.
		if (!this.context.getLicence().isDataProcessAllowed(
				this.schedule.getProcess(), false, true)) {
			return false;
		} else {
			boolean ret = false;

			try {
				long id = context.getServerId();

				boolean run = true;
				// A null useLock counts as using the lock.
				if (null != this.schedule.getUseLock())
					run = this.schedule.getUseLock().booleanValue();

				long since0 = this.thread.getLastRun();
				Date since = null;
				// A last run of 0 means this thread has not run yet. Otherwise the log is searched
				// from one second after the last run.
				if (0 < since0)
					since = new Date(since0 + 1000);

				if (run) {
					// Take the lock, try once more if an old lock was removed:
					int lock = acquireLock(connection, force);
					if (lock == 2) {
						Logger.debug("Remote schedule lock was removed. Try again to set a lock.");
						lock = acquireLock(connection, force);
					}

					// A second result of 2 also counts as not acquired. The lock insert is retried
					// at most once.
					this.locked = lock == 0;

					if (this.locked) {
						if (since == null) {
							// This is the first run of this schedule since this
                            // server was started:
							ret = true;
							Logger.debug("First run of this schedule since this server was started.");
						} else {
							ScheduleLogDao dao = new ScheduleLogDao(
									this.context, null);
							List<ScheduleLog> list = dao.findSince(connection,
									this.schedule.getId(), since, id);

							Logger.debug("Looking for concurrent scheduled threads from "
									+ since);

							boolean startSet = false;
							boolean endSet = false;
							boolean serverSet = false;

							for (ScheduleLog s : list) {
								startSet = startSet || !(null == s.getStart());
								endSet = endSet || !(null == s.getEnd());
								serverSet = serverSet || !(null == s.getServerId());
								Logger.debug("Found concurrent scheduled thread: " + s.getDescription());
							}
							// Only a start time decides. The end time just chooses the log
							// message.
							if (startSet) {
								// the scheduled task was started by another
								// thread -> do nothing
								if (endSet) {
                                    // the scheduled task was done by another SecPKI -> do nothing
									Logger.info("Schedule: '" + this.schedule.getName()
                                              + "' was done by another SecPKI "
                                              +"-> do nothing.");
								} else {
                                    // schedule is currently performed by another SecPKI -> do nothing
									Logger.info("Schedule: '" + this.schedule.getName()
                                               + "' is being done by another "
                                               + "SecPKI -> do nothing.");
								}
							} else {
								ret = true;
							}
						}
					}
				} else {
					// No lock is used for this schedule:
					ret = true;
				}
			} catch (Exception e) {
				// Any error means no run. If the lock was already taken, locked is true, so
				// runSchedule still releases it.
				Logger.alert("Read schedulelog: " + e);
			}

			return ret;
		}
	}

	/**
	 * Marks the schedule as locked, so that it is not run on different
     * signing servers at the same time.
	 * 
	 * @param connection
     *    A db session.
	 * @param force
     *    Whether a lock of this server may be removed.
	 * 
	 * @return 0=acquired, 1=not acquired, 2=an existing lock was removed
	 */

	private final int acquireLock(Connection connection, boolean force) {
		// The lock is a row per schedule. A duplicate key on insert means some server already
		// holds it.
		ScheduleLockDao dao = new ScheduleLockDao(this.context, null);
		ScheduleLock l = new ScheduleLock();
		l.setScheduleId(this.schedule.getId());
		l.setServerId(this.context.getServerId());

		try {
			Logger.debug("Aquiring lock for schedule " + this.schedule.getId());
			dao.insert(l, connection);
			connection.commit();
			return 0;
		} catch (Exception ex) {
			// Only a duplicate key leads to the age check. Any other insert error is simply
			// reported as not acquired.
			if (this.context.getDatabase().isUniqueViolation(ex)) {
				Logger.notice("Could not aquire lock for schedule "
						+ this.schedule.getId() + " (" + this.schedule.getName()
						+ ") . Another SecPKI seems to be have started this task already: "
						+ ex);

				// Read existing lock in order to see how old it is.

				ScheduleLock l2 = new ScheduleLock();
				l2.setScheduleId(this.schedule.getId());

				try {
					// The lock is looked up by schedule id alone, whichever server owns it. Only
					// the first row is examined.
					List<ScheduleLock> list = dao.findByExample(l2, connection);
					if (list.isEmpty()) {
						// No lock found although inserting one failed.
						return 1;
					}

					ScheduleLock l3 = list.get(0);
					Date agePar = l3.getCreated();

					// The age is in whole seconds.
					long age = (System.currentTimeMillis() - agePar.getTime()) / 1000;
					Logger.debug("Remote schedule lock is from " + agePar
							+ " and " + age + " seconds old. ServerID "+ l3.getServerId());

					// The timeout is in minutes and defaults to 360 (6 hours). Example: a lock 7
					// hours old is 25,200 s, or 420 min, which is over 360, so it is removed. A
					// lock of exactly 360 minutes is kept.
					long minutes = 360;
					if (null != this.schedule.getLockTimeout())
						minutes = this.schedule.getLockTimeout().intValue();

					if (age / 60 > minutes) {
						Logger.warn("Remote schedule lock for '" + this.schedule.getName()
                                + "' is too old (" + age + " seconds) and will be removed. Perhaps the owner does not work any more. ServerID of the owner is "+l3.getServerId());
						dao.delete(l2, connection);
						connection.commit();
						return 2;
					} else {
                        // A lock of this server within the timeout is only removed on a forced
                        // run.
                        if (l3.getServerId().intValue() == this.context.getServerId()) {
                            // Lock is from my own server id.
                            if (force) {
                                Logger.warn("Schedule lock for '"
                                        + this.schedule.getName()
                                        + "' is from my own server ID and will be removed. Probably the lock originates from an interrupted run of the scheduler.");
                                dao.delete(l2, connection);
                                connection.commit();
                                return 2;
                            } else {
                                Logger.warn("Schedule lock for '"
                                        + this.schedule.getName()
                                        + "' is from my own server ID. But this run is not allowed to remove such locks.");
                                return 1;
                            }
                        } else {
                            return 1;
                        }
					}
				} catch (Exception ex2) {
					Logger.alert(ex2,  "Could not check how old the remote schedule "
                                    + "lock is");
					return 1;
				}
			} else {
				Logger.notice("Could not aquire lock for schedule "
						+ this.schedule.getId() + " (" + this.schedule.getName()
						+ ": " + ex);
				Logger.alert(ex);
				return 1;
			}
		}
	}

	/**
	 * Delete the schedule lock.
	 */
	private final void releaseLock(Connection connection) {
		ScheduleLockDao dao = new ScheduleLockDao(this.context, null);
		ScheduleLock l = new ScheduleLock();
		l.setScheduleId(this.schedule.getId());
		l.setServerId(this.context.getServerId());

		try {
			// Exactly one lock row for this schedule and server is expected. Otherwise nothing is
			// deleted and only a warning is logged.
			List<ScheduleLock> list = dao.findByExample(l, connection);
			if (list.isEmpty())
				throw new ServiceException("Schedule lock disappeared.");
			if (list.size() != 1)
				throw new ServiceException("Schedule lock size "
						+ list.size());
			dao.delete(l, connection);
			connection.commit();
		} catch (Exception ex) {
			Logger.warn("Could not release lock after schedule-run. Another SecPKI seems to have done it already. The scheduled task may have run twice.");
			Logger.alert(ex);
		}
	}

	/**
	 * Sends an email in case of an error with the scheduler.
	 * 
	 * @param scheduleParam 
     *    Describes the job running now
	 * @param message 
     *    Details of the error.
	 */
	private final void sendAlertEmail(Schedule scheduleParam, String message) {
		// The mailDisabled flag suppresses all alert mail for this schedule.
		if (BooleanUtil.isTrue(scheduleParam.getMailDisabled()))
			return;

		try {
			MailSettings settings = this.context.getMailConfig().getSettings();
			AlertAdmin alertAdmin = scheduleParam.getAlertAdmin();

			// The schedule's alert admin address is used first. If it is null, the configured
			// alert recipient is used.
			String recipient = null == alertAdmin ? null : alertAdmin.getEmail();
			if (null == recipient)
				recipient = settings.getAlertRecipient();

			String cc = null == alertAdmin ? null : alertAdmin.getCcEmail();
			String sender = settings.getSender();
			String server = UrlHelper.getHostName();

			// The subject is the admin's subject, or the schedule name if there is no admin,
			// followed by the host name.
			String subject = "ERROR: " + ((alertAdmin != null) ? alertAdmin.getSubject() : this.schedule.getName()) + " (" + server + ")";

			StringBuilder buffer = new StringBuilder();
			if (null != alertAdmin && null != alertAdmin.getText()) {
				buffer.append(alertAdmin.getText());
				buffer.append("\n");
			}

			buffer.append("SecPKI-ID: " + context.getServerId() + "\n");

			buffer.append(message);

			this.context.getMailer().send(
					buffer.toString(), subject, recipient, cc, sender, null,
                    null, settings.getMailServer(), this.context.getSessionId(),
                    this.context.getUserName(), this.context.getLanguage(), false);
		} catch (Exception e) {
			Logger.alert(e, "Exception send email in ServerScheduleThread");
		}
	}

	/**
	 * Sends a status email about a run of the scheduler.
	 * 
	 * @param scheduleLog 
     *    The log entry of the run.
	 * @param message 
     *    The status message.
	 */
	private final void sendStatusEmail(ScheduleLog scheduleLog, String message) {
		// The mailDisabled flag suppresses status mail as well.
		if (BooleanUtil.isTrue(this.schedule.getMailDisabled()))
			return;

		try {
			MailSettings settings = this.context.getMailConfig().getSettings();
			AlertAdmin alertAdmin = this.schedule.getAlertAdmin();

			String recipient = null == alertAdmin ? null : alertAdmin.getEmail();
			if (null == recipient)
				recipient = settings.getAlertRecipient();

			String cc = null == alertAdmin ? null : alertAdmin.getCcEmail();
			String sender = settings.getSender();
			String server = UrlHelper.getHostName();

			String subject = ((alertAdmin != null) ? alertAdmin.getSubject() : this.schedule.getName()) + " (" + server + ")";

			StringBuilder buffer = new StringBuilder();
			if (null != alertAdmin && null != alertAdmin.getText()) {
				buffer.append(alertAdmin.getText());
				buffer.append("\n");
			}

			buffer.append("SecPKI-ID: " + this.context.getServerId() + "\n");
			buffer.append("Start:     " + scheduleLog.getStart() + "\n");
			buffer.append("Ende:      " + scheduleLog.getEnd() + "\n");
			buffer.append("Methode:   " + this.schedule.getProcess() + "\n");
			buffer.append("Hinweis:   " + this.schedule.getNote() + "\n");
            if (message != null) {
				buffer.append("Status: " + message + "\n");
            }

			Logger.debug("Sending schedule status email to " + recipient
					+ (cc == null ? "" : ", CC " + cc)
					+ ". Status: " + message);

			this.context.getMailer().send(buffer.toString(), subject, recipient,
					cc, sender, null, null, settings.getMailServer(),
                    this.context.getSessionId(), this.context.getUserName(),
                    this.context.getLanguage(), true);
		} catch (Exception e) {
			Logger.alert(e, "Exception send email in ServerScheduleThread");
		}
	}
    
    /**
     * Stops this worker thread.
     */
    
    public void stop() {
        // The flag is set first, so a run that starts meanwhile returns immediately.
        this.stopped = true;
        
        if (null != this.thread) {
            Logger.debug("Waiting for schedule thread " + this.thread 
                        + " to die.");
			this.thread.shutdown();
		}

		// Wait up to three times for the worker thread to end:
		int count = 0;
		// The thread is joined up to three times for 10 s each. Only an interrupt leads to another
		// attempt.
		while (null != this.thread && count < 3) {
            count++;
            try {
                this.thread.join(10000);
                this.thread = null;
            } catch (InterruptedException e) {
                Logger.alert(e);
                Logger.notice("Interrupted while waiting for " + this.thread 
                            + " to die.");
            }
		}
        
		// The reference is dropped even if the worker is still alive after three attempts.
		this.thread = null;
	}
}
