/*
 * Derives whole-number heart-rate thresholds from a maximum pulse: each getPercentNN truncates
 * maxPulse times that fraction, e.g. 185 × 0.5 = 92.5 gives 92, and each Plus1 variant adds one to
 * the same truncated value.
 */
package app.data;

public class HeartRateZones {
    private int maxPulse;

    public HeartRateZones(int maxPulse) {
        this.maxPulse = maxPulse;
    }

    public int getPercent50() {
        double percent = 0.50;
        return (int) (maxPulse * percent);
    }

    public int getPercent60() {
        double percent = 0.60;
        return (int) (maxPulse * percent);
    }
    /**
     * One above getPercent60, so a range ending at getPercent60 and one starting here share no
     * value.
     */
    public int getPercent60Plus1() {
        double percent = 0.60;
        return 1 + (int) (maxPulse * percent);
    }
    public int getPercent70() {
        double percent = 0.70;
        return (int) (maxPulse * percent);
    }
    public int getPercent70Plus1() {
        double percent = 0.70;
        return 1 + (int) (maxPulse * percent);
    }

    public int getPercent80() {
        double percent = 0.80;
        return (int) (maxPulse * percent);
    }
    public int getPercent80Plus1() {
        double percent = 0.80;
        return 1 + (int) (maxPulse * percent);
    }
    public int getPercent90() {
        double percent = 0.90;
        return (int) (maxPulse * percent);
    }
    public int getPercent90Plus1() {
        double percent = 0.90;
        return 1 + (int) (maxPulse * percent);
    }

    /**
     * A fixed 10 above maxPulse, not a percentage.
     */
    public int getAdjustedMax() {
        return maxPulse + 10;
    }

}
