/*
 * Groups seven UserPerformance snapshots, six for named periods and one trend, behind plain
 * getters and setters with no logic between them.
 */
package com.alvedor.rufus.environment;

public class UserPerformanceHistory {

    private UserPerformance latestRun;
    private UserPerformance thisWeekRun;
    private UserPerformance lastWeekRun;
    private UserPerformance thisMonthRun;
    private UserPerformance lastMonthRun;
    private UserPerformance lastSixMonthsRun;
    private UserPerformance trend;

    /**
     * Gives each slot its own fresh instance, so changing one period's figures through its getter
     * never alters another slot. The bare constructor instead leaves all seven slots null, and
     * their getters return null until each is set.
     */
    public static UserPerformanceHistory createWithDefaults() {
        UserPerformanceHistory userPerformanceHistory = new UserPerformanceHistory();
        userPerformanceHistory.setLatestRun(UserPerformance.createWithDefaults());
        userPerformanceHistory.setThisWeekRun(UserPerformance.createWithDefaults());
        userPerformanceHistory.setLastWeekRun(UserPerformance.createWithDefaults());
        userPerformanceHistory.setThisMonthRun(UserPerformance.createWithDefaults());
        userPerformanceHistory.setLastMonthRun(UserPerformance.createWithDefaults());
        userPerformanceHistory.setLastSixMonthsRun(UserPerformance.createWithDefaults());
        userPerformanceHistory.setTrend(UserPerformance.createWithDefaults());
        return userPerformanceHistory;
    }

    public UserPerformanceHistory() {
        // Nothing to do here
    }

    public UserPerformance getLatestRun() {
        return latestRun;
    }

    public void setLatestRun(UserPerformance latestRun) {
        this.latestRun = latestRun;
    }

    public UserPerformance getThisWeekRun() {
        return thisWeekRun;
    }

    public void setThisWeekRun(UserPerformance thisWeekRun) {
        this.thisWeekRun = thisWeekRun;
    }

    public UserPerformance getLastWeekRun() {
        return lastWeekRun;
    }

    public void setLastWeekRun(UserPerformance lastWeekRun) {
        this.lastWeekRun = lastWeekRun;
    }

    public UserPerformance getThisMonthRun() {
        return thisMonthRun;
    }

    public void setThisMonthRun(UserPerformance thisMonthRun) {
        this.thisMonthRun = thisMonthRun;
    }

    public UserPerformance getLastMonthRun() {
        return lastMonthRun;
    }

    public void setLastMonthRun(UserPerformance lastMonthRun) {
        this.lastMonthRun = lastMonthRun;
    }

    public UserPerformance getLastSixMonthsRun() {
        return lastSixMonthsRun;
    }

    public void setLastSixMonthsRun(UserPerformance lastSixMonthsRun) {
        this.lastSixMonthsRun = lastSixMonthsRun;
    }

    public UserPerformance getTrend() {
        return trend;
    }

    public void setTrend(UserPerformance trend) {
        this.trend = trend;
    }
}
