package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * The local signing tasks in progress, by organisation and process ID, in the same cache the
 * signature processes of {@link RemoteSigProcessBase} are looked up in.
 */
public class SigningTaskStore {

	/** Keeps the task under its process ID until it is finished. */
	public void store(@NotNull BaseSigningTask task) {
		cache(task.getOrgIdValue()).put(task.getSigningId(), task);
	}

	/** Drops the finished task and its documents' bytes. */
	public void finish(@NotNull String processId, @NotNull Long orgId) {
		BaseSigningTask task = cache(orgId).remove(processId);
		if (task != null) {
			task.clear();
		}
	}

	private static Cache<String, BaseSigningTask> cache(@NotNull Long orgId) {
		return CacheManager.getInstance().getCache(RemoteSigProcessBase.class, orgId, String.class, BaseSigningTask.class);
	}
}
