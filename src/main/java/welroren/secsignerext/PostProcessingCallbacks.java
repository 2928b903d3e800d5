package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

/**
 * Provides post processing callbacks which are executed in a separate thread.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.STATELESS)
public class PostProcessingCallbacks {

    /**
     * Callbacks are held per thread. Because the field is static, all instances on that thread
     * share the same list.
     */
    private static ThreadLocal<LinkedList<Runnable>> callbacks = ThreadLocal.withInitial(LinkedList<Runnable>::new);

    /**
     * Runs the post processing callbacks of the current thread in a separate thread.
     */
    public final void runPostProcessingCallbacks() {
        LinkedList<Runnable> runnables = callbacks.get();
        // Without callbacks, no executor or thread is created.
        if (CollectionUtil.isEmpty((Collection<?>) runnables)) {
            return;
        }
        List<Runnable> wrappedRunnables = new ArrayList<>();
        // Each callback is wrapped so a failure is only logged and the remaining callbacks still
        // run, in the order they were added.
        for (Runnable r : runnables) {
            // wrap the actual callback in a new Runnable to catch exceptions and log them accordingly
            wrappedRunnables.add(new Runnable() {

                @Override
                public void run() {
                    try {
                        r.run();
                    } catch (Exception ex) {
                        Logger.error(ex, "Post processing callback failed: " + ex.getMessage());
                    }
                }

            });
        }
        // create a new executor to run the post processing actions in another thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // submit all callbacks to be executed within the single thread of the executor
        wrappedRunnables.stream().forEach(executor::submit);
        // shutdown the executor so that the thread will be stopped after the callbacks are done
        executor.shutdown();

        wrappedRunnables.clear();
        // Cleared after submission so the callbacks do not run again if this thread is reused. The
        // caller does not wait for the submitted callbacks to finish.
        runnables.clear();
    }

    /**
     * Adds a post processing callback which will be executed when the callbacks are run.
     *
     * @param runnable the runnable to execute during post processing.
     */
    public final void addPostProcessingCallback(@NotNull final Runnable runnable) {
        callbacks.get().add(Objects.requireNonNull(runnable, "Cannot add post processing callback. Callback is null."));
    }

    /**
     * Clears the post processing callbacks, so that they won't be executed.
     */
    public void clearPostProcessingCallbacks() {
        callbacks.get().clear();
    }

}
