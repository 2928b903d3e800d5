package welroren.secsignerext;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decides how an LLM task is started when a task with the same id may still be pending.
 */
public interface TaskDispatcher {

    /**
     * @param pending the future of the pending task with the same id, or null
     * @param start   starts the task and returns its future
     * @return the future that stands for the task from now on
     */
    @NotNull
    CompletableFuture<LlmInvocation> dispatch(@NotNull Long orgId, @NotNull LlmTask task, @Nullable CompletableFuture<LlmInvocation> pending,
            @NotNull BiFunction<Long, LlmTask, CompletableFuture<LlmInvocation>> start);
}
