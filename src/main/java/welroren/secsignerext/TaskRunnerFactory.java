package welroren.secsignerext;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts each LLM task anew: a pending task with the same id is cancelled first, so only the
 * newest one of a chat runs to its end.
 */
public enum TaskRunnerFactory implements TaskDispatcher {

    INSTANCE;

    @NotNull
    @Override
    public CompletableFuture<LlmInvocation> dispatch(@NotNull Long orgId, @NotNull LlmTask task, @Nullable CompletableFuture<LlmInvocation> pending,
            @NotNull BiFunction<Long, LlmTask, CompletableFuture<LlmInvocation>> start) {
        if (pending != null && !pending.isDone()) {
            Logger.info("Cancelling the pending task " + task.getId() + " for a newer one");
            pending.cancel(true);
        }
        return start.apply(orgId, task);
    }
}
