package welroren.secsignerext;

import java.sql.Connection;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Singleton manager for LLM provider threads.
 * Handles task queuing and deduplication of tasks by their ID.
 */
public final class LlmProviderThreadManager {
    private static final @NotNull LlmProviderThreadManager INSTANCE = new LlmProviderThreadManager();

    private final @NotNull ExecutorService executor;
    private final @NotNull ConcurrentHashMap<Long, CompletableFuture<LlmInvocation>> pendingTasks;
    private final @NotNull TaskDispatcher dispatcher;

    private LlmProviderThreadManager() {
        // Threads grow past 3 only once the queue's 250 slots are full. So at most 15 tasks run
        // and 250 wait. The 266th concurrent task is refused by AbortPolicy, and createNewTask
        // catches that refusal. Idle threads above the core count end after 5 minutes.
        this.executor = new ThreadPoolExecutor(
            3,  // corePoolSize
            15,        // maximumPoolSize
            5L,        // keepAliveTime

            TimeUnit.MINUTES,
            new LinkedBlockingQueue<>(250),  // capacity for pending tasks
            (Runnable r) -> {
                Thread thread = new Thread(r);
                // Daemon threads do not keep the JVM alive at shutdown, so queued or running tasks
                // can be dropped when it exits.
                thread.setDaemon(true);
                thread.setName("LlmProviderThread-" + thread.getId());
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy()

        );
        this.pendingTasks = new ConcurrentHashMap<>();
        this.dispatcher = TaskRunnerFactory.INSTANCE;
    }

    /**
     * @return The singleton instance
     */
    public static @NotNull LlmProviderThreadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Processes a task asynchronously. The dispatcher receives any future already pending for the same task ID.
     * @param orgId The organization ID
     * @param task The task to process
     * @return A CompletableFuture that will be completed with the LLM response
     */
    public @NotNull CompletableFuture<LlmInvocation> processTask(final @NotNull Long orgId, final @NotNull LlmTask task) {
        Objects.requireNonNull(orgId, "LlmProviderThreadManager.processTask: orgId must not be null");
        Objects.requireNonNull(task, "LlmProviderThreadManager.processTask: task must not be null");
        Objects.requireNonNull(task.getId(), "LlmProviderThreadManager.processTask: task.getId() must not be null");
        // compute runs atomically for this ID, so two concurrent calls with the same ID cannot
        // both create a task. Whatever future the dispatcher returns becomes the stored value and
        // is what the caller receives.
        return pendingTasks.compute(task.getId(), (id, existingFuture) ->
            dispatcher.dispatch(orgId, task, existingFuture, this::createNewTask));
    }

    /**
     * Called from inside the compute for task.getId(). The returned future is stored under that
     * ID.
     */
    private @NotNull CompletableFuture<LlmInvocation> createNewTask(final @NotNull Long orgId, final @NotNull LlmTask task) {
        Objects.requireNonNull(orgId, "LlmProviderThreadManager.createNewTask: orgId must not be null");
        Objects.requireNonNull(task, "LlmProviderThreadManager.createNewTask: task must not be null");
        try {
            CompletableFuture<LlmInvocation> future = CompletableFuture.supplyAsync(
                    () -> executePrompt(orgId, task),
                    executor
            );

            future.whenCompleteAsync((response, error) -> {
                // The two-argument remove drops the mapping only while it still points at this
                // future, so a newer future stored under the same ID is kept.
                pendingTasks.remove(task.getId(), future);
                if (error != null) {
                    Logger.error(error, "Task " + task.getId() + " for promptId " + task.getPrompt().getPromptId() + " failed");
                }
            });

            return future;
        } catch (RejectedExecutionException e) {
            // Reached only when all 15 threads are busy and 250 tasks are already queued.
            Logger.warn("Task " + task.getId() +
                            " could not be put into queue, because queue is full. Returning an instant static message");
            // When the queue is full, a static message is returned immediately instead of waiting.
            final CompletableFuture<LlmInvocation> fallback = CompletableFuture.completedFuture(new LlmInvocation(
                            new OrgTheme(orgId)
                                    .translate("96001142", "en"),
                            task.getPrompt().getModel()));
            fallback.whenCompleteAsync((response, error) -> pendingTasks.remove(task.getId(), fallback));
            return fallback;
            
        }
    }

    /**
     * Runs on a pool thread. Commits only after a successful call and a second cancellation check.
     * Every failure rolls back and is rethrown wrapped in ChatbotException, which completes the future
     * exceptionally.
     */
    private @NotNull LlmInvocation executePrompt(final @NotNull Long orgId, final @NotNull LlmTask task) {
        Objects.requireNonNull(orgId, "LlmProviderThreadManager.executePrompt: orgId must not be null");
        Objects.requireNonNull(task, "LlmProviderThreadManager.executePrompt: task must not be null");
        DependencyRegistry registry = null;
        Connection db = null;

        // check if task was cancelled.
        // If task was cancelled the exception will be caught and converted into a RuntimeException
        try {
            // Checked before a connection is taken, so a task cancelled while queued does no
            // database work.
            throwIfInterrupted(task);
            
            // This runs on a worker thread, so it uses its own database connection.
            db = RequestContext.getCurrent().openConnection();
            
            // Register the database connection and resolve the LlmService with it
            registry = ServiceLocator.getInstance().registerRequestScopedAll(DependencyRegistration.create(Connection.class, db));
            
            final LlmService llmService = ServiceLocator.getInstance().resolve(LlmService.class);
            
            Logger.info("Processing task " + task.getId() + " for prompt " + task.getPrompt().getPromptId() +
                    " for orgId " + orgId + " and userIdId " + task.getPrompt().getUserId());

            final LlmInvocation response = llmService.generateChat(
                    orgId,
                    task.getPrompt().getUserId(),
                    task.getLlmProviderId(),
                    task.getPrompt(),
                    task.getTools(),
                    task.getAttachments()
            );

            // The task might have been cancelled while it was being processed, so check again.
            throwIfInterrupted(task);

            // The commit comes after the second check, so a task cancelled during generateChat has
            // its work rolled back instead.
            RequestContext.getCurrent().commit(db);
            Logger.info("Successfully processed prompt " + task.getPrompt().getPromptId());
            return response;
        } catch (InterruptedException e) {
            // throwIfInterrupted leaves the flag set, and this keeps it set for whoever handles
            // the wrapped exception.
            Thread.currentThread().interrupt();
            RequestContext.getCurrent().rollback(db, e);
            throw new ChatbotException("Task " + task.getId() + " interrupted", e);
        } catch (Exception e) {
            if (Thread.currentThread().isInterrupted()) {
                Thread.currentThread().interrupt();
            }
            RequestContext.getCurrent().rollback(db, e);
            throw new ChatbotException("Task " + task.getId() + " failed", e);
        } finally {
            // Clean up: release the DB connection and the request scoped registrations.
            RequestContext.getCurrent().closeConnection(db);
            // Runs on every path, including when db or registry is still null because the failure
            // happened before they were assigned.
            ServiceLocator.getInstance().unregisterNested(registry);
        }
    }

    /**
     * Uses isInterrupted rather than Thread.interrupted, so checking does not clear the thread's
     * interrupt status.
     */
    private void throwIfInterrupted(final LlmTask task) throws InterruptedException {
        Objects.requireNonNull(task, "LlmProviderThreadManager.throwIfInterrupted: task must not be null");
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Task " + task.getId() + " for prompt " + task.getPrompt().getPromptId() +
                    " was cancelled");
        }
    }
}
