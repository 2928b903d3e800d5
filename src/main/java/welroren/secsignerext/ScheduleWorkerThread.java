package welroren.secsignerext;

/**
 * Worker thread of a {@link ServerScheduleThread}. It wakes every check interval and runs the
 * schedule once its period, one week divided by the retention policy's runs per week, has passed
 * since its last run.
 */
class ScheduleWorkerThread extends Thread {
	private static final long WEEK_MILLIS = 7L * 24 * 60 * 60 * 1000;

	private final ServerScheduleThread owner;
	private long period;
	private long interval;
	private volatile long lastRun;
	private volatile boolean shutdown;

	ScheduleWorkerThread(String name, ServerScheduleThread owner) {
		super(name);
		this.owner = owner;
	}

	/**
	 * @param retention how often the schedule runs
	 * @param interval milliseconds between two checks whether the schedule is due
	 */
	void init(RetentionPolicy retention, long interval) {
		this.period = WEEK_MILLIS / retention.getRunsPerWeek();
		this.interval = interval;
	}

	/** @return the end of the last run in milliseconds since the epoch, 0 before the first run */
	long getLastRun() {
		return this.lastRun;
	}

	/** Ends the loop after the current run; a waiting thread wakes at once. */
	void shutdown() {
		this.shutdown = true;
		interrupt();
	}

	@Override
	public void run() {
		while (!this.shutdown) {
			if (System.currentTimeMillis() - this.lastRun >= this.period) {
				this.owner.runSchedule(false);
				this.lastRun = System.currentTimeMillis();
			}
			try {
				Thread.sleep(this.interval);
			} catch (InterruptedException e) {
				Logger.debug("Schedule thread " + getName() + " interrupted.");
			}
		}
	}
}
