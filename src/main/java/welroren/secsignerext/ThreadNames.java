package welroren.secsignerext;

/**
 * Parts of thread names: the id of a thread and the name of the thread that runs the caller.
 */
public final class ThreadNames {

	private ThreadNames() {
	}

	/**
	 * @return the id of the given thread as text
	 */
	public static String idOf(Thread thread) {
		return Long.toString(thread.getId());
	}

	/**
	 * @return the name of the current thread
	 */
	public static String currentName() {
		return Thread.currentThread().getName();
	}
}
