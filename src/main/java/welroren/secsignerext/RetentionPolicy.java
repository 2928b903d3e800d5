package welroren.secsignerext;

/**
 * How often a schedule runs, as a number of runs per week.
 */
public class RetentionPolicy {

	private final int runsPerWeek;

	/**
	 * @param runsPerWeek runs per week, at least 1
	 */
	public RetentionPolicy(int runsPerWeek) {
		if (runsPerWeek < 1) {
			throw new IllegalArgumentException("A schedule runs at least once a week: " + runsPerWeek);
		}
		this.runsPerWeek = runsPerWeek;
	}

	public int getRunsPerWeek() {
		return runsPerWeek;
	}
}
