package welroren.secsignerext;

import java.sql.Connection;
import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Queues and processes regular checks on the status of an identity verification.
 */
public final class IdentVerificationScheduler
{
	/**
	 * Holder idiom: the singleton is built on the first getInstance call, and class initialisation
	 * makes that thread-safe.
	 */
	private static final class InstanceHolder
	{
		private static final IdentVerificationScheduler instance = new IdentVerificationScheduler();
	}

	public static IdentVerificationScheduler getInstance() { return InstanceHolder.instance; }

	/**
	 * One queued process. addedAt is fixed when the entry is created; lastChecked stays null until
	 * the first successful poll.
	 */
	private static class QueueEntry
	{
		@NotNull
		final SignMeIdentProcess process;

		@NotNull
		final Instant addedAt;

		Instant lastChecked;

		QueueEntry(@NotNull final SignMeIdentProcess process)
		{
			this.process = process;
			addedAt = Instant.now();
		}
	}

	@NotNull
	private Map<String, QueueEntry> queue = new ConcurrentHashMap<>();

	/**
	 * Keyed by getProcessId(), not by the queue key; findByKey and findMatching read only this
	 * map.
	 */
	private Map<String, IdentProcess> processById = new ConcurrentHashMap<>();

	private ScheduledExecutorService executor;

	private ScheduledFuture<?> scheduledTask;

	@NotNull
	private final AtomicBoolean running = new AtomicBoolean(false);



	private IdentVerificationScheduler()
	{
		// A single daemon worker, so runs never overlap and the thread does not keep the JVM
		// alive.
		executor = Executors.newSingleThreadScheduledExecutor(runnable ->
			{
				Thread t = new Thread(runnable, "IdentService-Queue-Worker");
				t.setDaemon(true);
				return t;
			});
	}

	/**
	 * The compare-and-set plus synchronized means repeated enqueue calls schedule at most one
	 * task. The first run comes one minute after start, then one per minute.
	 */
	private synchronized void startScheduler()
	{
		if (running.compareAndSet(false, true))
		{
			Logger.debug("Start identity verification scheduler.");
			scheduledTask = executor.scheduleAtFixedRate(this::runMonitor, 1, 1, TimeUnit.MINUTES);
		}
	}

	/**
	 * Does not interrupt a run in progress; a later enqueue starts a new task.
	 */
	private synchronized void stopScheduler()
	{
		if (queue.isEmpty() && running.compareAndSet(true, false))
		{
			Logger.debug("Stop identity verification scheduler.");

			if (scheduledTask != null)
				scheduledTask.cancel(false);
		}
	}

	/**
	 * Each run has its own connection, registered request-scoped so services resolved in
	 * processQueue use it. Any exception rolls back the whole run; the connection and registry are
	 * always released.
	 */
	private final void runMonitor()
	{
		RequestContext requestContext = RequestContext.getCurrent();

		Connection cnDB = null;
		DependencyRegistry nestedRegistry = null;

		try
		{
			cnDB = requestContext.openConnection();
			nestedRegistry = ServiceLocator.getInstance().registerRequestScopedAll(
				DependencyRegistration.create(Connection.class, cnDB));

			processQueue();

			requestContext.commit(cnDB);
		}
		catch (final Exception e)
		{
			requestContext.rollback(cnDB, "Error in the signature portal monitor thread", e);
		}
		finally
		{
			requestContext.closeConnection(cnDB);
			ServiceLocator.getInstance().unregisterNested(nestedRegistry);
		}
	}

	/**
	 * Per entry the order is: finished and informed, then canceled or failed, then poll. An empty
	 * queue stops the scheduler until the next enqueue.
	 */
	private final void processQueue()
			throws WorkflowException
	{
		if (queue.isEmpty())
		{
			Logger.debug("The queue with ident processes is empty. Will stop the identity verification scheduler.");
			stopScheduler();
			return;
		}

		Logger.debug("Scheduled run with " + queue.size() + " item(s) in queue of the identity verification scheduler.");
		Iterator<QueueEntry> iterator = queue.values().iterator();

		while (iterator.hasNext())
		{
			QueueEntry entry = iterator.next();
			SignMeIdentProcess signMeIdentProcess = entry.process;

			if (signMeIdentProcess.isVerifiedHigh() && signMeIdentProcess.areListenersInformed())
			{
				Logger.info("The identity verification process " + signMeIdentProcess + " has state '" +
					signMeIdentProcess.getIdentProcess().getState() + "' and all listeners have been informed. " +
					"Will remove the process from queue.");

				// Keep the entry while its last check is less than five minutes old.
				if (entry.lastChecked != null && !cutoffTime().isAfter(entry.lastChecked))
					continue;

				// An entry never polled (lastChecked null) is removed on the first run that sees
				// it finished.
				iterator.remove();
				continue;
			}

			if (shouldDrop(signMeIdentProcess))
			{
				iterator.remove();
				continue;
			}

			// Only processes whose isActive() is false are polled; all others are removed without
			// a poll.
			if (!signMeIdentProcess.getIdentProcess().isActive())
			{
				IdentityVerificationProcess identityVerificationProcess = null;

				try
				{
					identityVerificationProcess = ServiceLocator.getInstance().resolve(SignMeIdentChecker.class)
						.checkSignMeIdentProcess(signMeIdentProcess);
				}
				catch (ServiceException | WorkflowException | SignMeApiException e1)
				{
					// A failed poll removes the entry for good. A failure to record the history
					// entry is only logged, so the removal still happens.
					try
					{
						ServiceLocator.getInstance().resolve(IdentVerifyHistoryService.class)
						.insertFailed(signMeIdentProcess);

					}
					catch (final WorkflowException e2)
					{
						Logger.error(e2);
					}

					Logger.error(e1, "Error while checking ident process " + signMeIdentProcess + ": " + e1.getMessage() +
						". Will not check again.");

					iterator.remove();
					continue;
				}

				// This also informs listeners; a WorkflowException here ends the run and rolls
				// back everything done in it.
				signMeIdentProcess.refreshIdentProcess(identityVerificationProcess);
				entry.lastChecked = Instant.now();

				// Checked again because the refreshed state may now be canceled or failed.
				if (shouldDrop(signMeIdentProcess))
				{
					iterator.remove();
					continue;
				}

				// Here we check whether the ident process is expired. Remove it from scheduler if so.
				if (signMeIdentProcess.isExpired(entry.addedAt))
				{
					Logger.info("The identity verification process " + signMeIdentProcess + " expired " +
						"and will be removed from scheduler.");

					iterator.remove();
					continue;
				}
			}
			else
			{
				Logger.warn("Found ident process " + signMeIdentProcess + " with no identity verification process id. " +
					"Will not check again.");

				iterator.remove();
			}
		}
	}

	/**
	 * Logs the reason before returning true for a canceled or failed process.
	 */
	private final boolean shouldDrop(@NotNull final SignMeIdentProcess signMeIdentProcess)
	{
		if (signMeIdentProcess.isCanceled())
		{
			Logger.info("The identity verification process " + signMeIdentProcess + " has been canceled and will be " +
				"removed from scheduler.");
			return true;
		}

		if (signMeIdentProcess.isFailed())
		{
			Logger.info("The identity verification process " + signMeIdentProcess + " has been ended due to errors " +
				"and will be removed from scheduler.");
			return true;
		}

		return false;
	}

	@NotNull
	private final Instant cutoffTime()
	{
		// 60 * 5 = 300 seconds before now.
		return Instant.now().minusSeconds(60 * 5);
	}

	/**
	 * computeIfAbsent keeps the first entry, so re-enqueueing does not reset addedAt. processById
	 * is overwritten with the newest instance.
	 */
	public void enqueue(@NotNull final SignMeIdentProcess signMeIdentProcess)
	{
		Objects.requireNonNull(signMeIdentProcess
			, "Cannot add ident process to ident queue. Ident process is null.");

		// only enqueue if not already enqueued
		queue.computeIfAbsent(signMeIdentProcess.buildKey(), key -> new QueueEntry(signMeIdentProcess));
		processById.put(signMeIdentProcess.getProcessId(), signMeIdentProcess);
		startScheduler();
	}

	/**
	 * Removes the ident process with the given key from the queue.
	 *
	 * @param key the queue key of the ident process
	 * @param orgId the org the ident process must belong to
	 */
	public void removeByKey(@NotNull final String key, @NotNull final Long orgId)
	{
		Objects.requireNonNull(key
			, "Cannot remove the ident process from scheduler. The key is null.");

		Objects.requireNonNull(orgId
			, "Cannot remove the ident process from scheduler. The OrgId is null.");

		// A missing key is a silent no-op; a key owned by another org throws and leaves the entry
		// in place.
		final QueueEntry queueEntry = queue.get(key);

		if (queueEntry != null && !queueEntry.process.getOrgId().equals(orgId))
			throw new IllegalArgumentException(
				"Cannot remove an ident processs which belong to a different org.");

		queue.remove(key);
	}

	public void removeProcess(@NotNull final IdentProcess identProcess)
	{
		Objects.requireNonNull(identProcess
			, "Cannot remove the ident process from scheduler. The ident process is null.");

		removeByKey(identProcess.buildKey(), identProcess.getOrgId());
	}

	public void removeForAccount(@NotNull final Long signatureProviderAccountId, @NotNull final Long orgId)
	{
		Objects.requireNonNull(signatureProviderAccountId
			, "Cannot remove the ident process from scheduler. The accountId is null.");

		Objects.requireNonNull(orgId
			, "Cannot remove the ident process from scheduler. The orgId is null.");

		// Removes every entry for this account and org; entries with no account never match.
		queue.entrySet().removeIf(e -> e.getValue().process.belongsToAccount(signatureProviderAccountId, orgId));
	}

	/** Removes every entry of the org's identity verifications run for the external user with the e-mail address. */
	public void removeForExternalUser(@NotNull final Long orgId, @Nullable final String emailAddress)
	{
		Objects.requireNonNull(orgId
			, "Cannot remove the ident processes from scheduler. The orgId is null.");

		if (emailAddress != null) {
			queue.entrySet().removeIf(e -> orgId.equals(e.getValue().process.getOrgId())
				&& emailAddress.equalsIgnoreCase(e.getValue().process.getExternalEmailAddress()));
		}
	}

	/**
	 * Query by a key.
	 *
	 * @param key The key to find the identity verification process. Only an ident process with the
	 * exact same key is found.
	 * @param criteria the criteria the ident process must meet
	 * @return An ident process or null instance if no ident process in ident queue meet the criteria
	 * passed.
	 */
	@Nullable
	public IdentProcess findByKey(@NotNull final String key, @NotNull final IdentCriteria criteria)
	{
		// Looks up processById, so only a key equal to a getProcessId() value is found.
		IdentProcess process = processById.get(key);

		if (process == null || !process.matches(criteria))
		{
			return null;
		}
		else
		{
			return process;
		}
	}

	/**
	 * Finds an ident process that meets the creteria and that matches additional (external) criteria.
	 * @param additionalCriteria further condition the ident process must fulfil
	 * @param criteria the criteria the ident process must meet
	 * @return The ident process or null.
	 */
	@Nullable
	public IdentProcess findMatching(
		Predicate<IdentProcess> additionalCriteria, @NotNull IdentCriteria criteria)
	{
		// Returns the first match in map iteration order, which ConcurrentHashMap leaves
		// unspecified.
		return processById.values().stream()
			.filter(process -> process.matches(criteria))
			.filter(additionalCriteria)
			.findFirst().orElse(null);
	}
}
