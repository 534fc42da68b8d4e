/*
 * Groups seven WorkoutStats snapshots, one per reporting period (this and last week, this and last
 * month, latest, last six months and trend), behind plain getters and setters. empty() fills every
 * slot with zeroed statistics so readers get no nulls. A summary made with the implicit
 * constructor leaves every slot null until it is set.
 */
package app.settings;

public class StatsSummary{
	private WorkoutStats thisWeek;
	private WorkoutStats lastWeek;
	private WorkoutStats thisMonth;
	private WorkoutStats lastMonth;
	private WorkoutStats latest;
	private WorkoutStats lastSixMonths;
	private WorkoutStats trend;

	/**
	 * Each slot gets its own WorkoutStats instance, so changing the object in one slot leaves the
	 * other six untouched.
	 */
	public static StatsSummary empty(){
		final StatsSummary summary = new StatsSummary();

		summary.setThisWeek(WorkoutStats.empty());
		summary.setLastWeek(WorkoutStats.empty());
		summary.setThisMonth(WorkoutStats.empty());
		summary.setLastMonth(WorkoutStats.empty());
		summary.setLatest(WorkoutStats.empty());
		summary.setLastSixMonths(WorkoutStats.empty());
		summary.setTrend(WorkoutStats.empty());
		return summary;
	}

	public WorkoutStats getLatest() {
		return latest;
	}

	public WorkoutStats getLastSixMonths() {
		return lastSixMonths;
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

	public WorkoutStats getTrend() {
		return trend;
	}

	public void setLatest(WorkoutStats latest) {
		this.latest = latest;
	}

	public void setLastSixMonths(WorkoutStats lastSixMonths) {
		this.lastSixMonths = lastSixMonths;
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

	public void setTrend(WorkoutStats trend) {
		this.trend = trend;
	}
}
