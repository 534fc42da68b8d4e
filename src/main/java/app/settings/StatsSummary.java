package app.settings;

/**
 * Workout figures grouped by period. A summary built with the constructor has every period null;
 * use empty() for non-null values.
 */
public class StatsSummary{
	private WorkoutStats thisWeek;
	private WorkoutStats lastWeek;
	private WorkoutStats thisMonth;
	private WorkoutStats lastMonth;
	private WorkoutStats thisYear;
	private WorkoutStats lastYear;
	private WorkoutStats allTime;

	/**
	 * Each period gets its own WorkoutStats instance, so changing one period never changes
	 * another.
	 */
	public static StatsSummary empty(){
		final StatsSummary summary = new StatsSummary();

		summary.setThisWeek(WorkoutStats.empty());
		summary.setLastWeek(WorkoutStats.empty());
		summary.setThisMonth(WorkoutStats.empty());
		summary.setLastMonth(WorkoutStats.empty());
		summary.setThisYear(WorkoutStats.empty());
		summary.setLastYear(WorkoutStats.empty());
		summary.setAllTime(WorkoutStats.empty());
		return summary;
	}

	public WorkoutStats getThisYear() {
		return thisYear;
	}

	public WorkoutStats getLastYear() {
		return lastYear;
	}

	public WorkoutStats getThisMonth() {
		return thisMonth;
	}

	public WorkoutStats getThisWeek() {
		return thisWeek;
	}

	public WorkoutStats getLastMonth() {
		return lastMonth;
	}

	public WorkoutStats getLastWeek() {
		return lastWeek;
	}

	public WorkoutStats getAllTime() {
		return allTime;
	}

	public void setThisYear(WorkoutStats thisYear) {
		this.thisYear = thisYear;
	}

	public void setLastYear(WorkoutStats lastYear) {
		this.lastYear = lastYear;
	}

	public void setThisMonth(WorkoutStats thisMonth) {
		this.thisMonth = thisMonth;
	}

	public void setThisWeek(WorkoutStats thisWeek) {
		this.thisWeek = thisWeek;
	}

	public void setLastMonth(WorkoutStats lastMonth) {
		this.lastMonth = lastMonth;
	}

	public void setLastWeek(WorkoutStats lastWeek) {
		this.lastWeek = lastWeek;
	}

	public void setAllTime(WorkoutStats allTime) {
		this.allTime = allTime;
	}
}
