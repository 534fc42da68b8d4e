package com.alvedor.rufus.environment;

import android.os.Parcel;
import android.os.Parcelable;

import com.androidplot.xy.XYSeries;
import com.alvedor.rufus.common.Log;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Training program data. Used as XYSeries for plotting.
 */
public class TrainingExecutable implements XYSeries, Parcelable {

    /**
     * Unit of the x axis of the training program
     */
    public enum IntervalType {
        // Time in seconds
        ELAPSED_TIME_IN_SECONDS,
        // Distance in meters
        TRAVELED_DISTANCE_IN_METERS
    }

    /**
     * Training program interval, consists of a time or distance point and a set point
     */
    public static class Interval implements Serializable {
        /**
         * Stored as int; the getter widens it to float.
         */
        private int timeOrDistancePoint;
        private float setPoint;

        public Interval(int timeOrDistancePoint, float setPoint) {
            this.timeOrDistancePoint = timeOrDistancePoint;
            this.setPoint = setPoint;
        }

        /**
         * Sets either time in seconds or distance in meters as end point of the interval
         * @param timeOrDistancePoint Time or distance point depending on the current interval type
         */
        public void setTimeOrDistancePoint(int timeOrDistancePoint) {
            this.timeOrDistancePoint = timeOrDistancePoint;
        }

        /**
         * Returns the end point of this particular interval (byproduct: start point for the
         * next interval)
         * @return either seconds or meters depending on the interval type
         */
        public float getTimeOrDistancePoint() {
            return timeOrDistancePoint;
        }

        public void setSetPoint(float setPoint) {
            this.setPoint = setPoint;
        }

        public float getSetPoint() {
            return setPoint;
        }
    }

    private static final String TAG = "TrainingProgramSeries";
    private String programName;
    /**
     * End of the last added interval, which is where the next one starts. It is parcelled too, so
     * appending continues from the same point after a restore.
     */
    private int timeOrDistanceAccumulator;
    private IntervalType intervalType;
    private System.ControlMode trainingMode;
    private ArrayList<Interval> trainingProgram;

    /**
     * Constructor for a training program in the given control mode
     * @param controlMode Control mode the program is valid for
     */
    public TrainingExecutable(String programName, IntervalType intervalType, System.ControlMode controlMode) {
        // Starts empty with the accumulator at 0, so the first interval begins at x = 0.
        trainingProgram = new ArrayList<>();
        timeOrDistanceAccumulator = 0;
        this.programName = programName;
        this.intervalType = intervalType;
        this.trainingMode = controlMode;
    }

    /**
     * Adds an interval to the series as two program points with the same set point:
     *  1. start point
     *  2. end point
     * @param intervalLength Length of the interval
     * @param setPoint Set point equal for start and end point of this higher order interval
     */
    public void addProgramValue(int intervalLength, float setPoint) {
        // Each call appends two points with the same set point, so the series plots as steps. For
        // example, starting from 0, adding (300, 5f) and then (120, 7f) gives x values 0, 300,
        // 300, 420 with y values 5, 5, 7, 7.
        Log.d(TAG, "Adding program value: " + timeOrDistanceAccumulator + ", " + setPoint);
        Log.d(TAG, "Adding program value: " + (timeOrDistanceAccumulator+intervalLength) + ", " + setPoint);
        trainingProgram.add(new Interval(timeOrDistanceAccumulator, setPoint));
        trainingProgram.add(new Interval(timeOrDistanceAccumulator + intervalLength, setPoint));
        timeOrDistanceAccumulator += intervalLength;
    }

    public void setTrainingMode(System.ControlMode trainingMode) {
        Log.d(TAG, "Control mode of the training program set to: " + trainingMode);
        this.trainingMode = trainingMode;
    }

    public IntervalType getIntervalType() {
        return intervalType;
    }

    public void setIntervalType(IntervalType intervalType) {
        this.intervalType = intervalType;
    }

    public System.ControlMode getTrainingMode() {
        return this.trainingMode;
    }

    // Everything from here on is implementing the XYSeries based on the trainingProgram

    @Override
    public String getTitle() {
        return programName;
    }

    @Override
    public Number getX(int index) {
        if (index < trainingProgram.size()) {
            // Divides by 60 and rounds, so a point of 90 gives Math.round(1.5f) = 2. Indices at or
            // past size() give -1; negative indices throw from ArrayList.
            return (Math.round(trainingProgram.get(index).getTimeOrDistancePoint() / 60.0f));
        } else {
            return(-1);
        }
    }

    @Override
    public Number getY(int index) {
        return trainingProgram.get(index).getSetPoint();
    }

    public int getXInSeconds(int index) {
        if (index < trainingProgram.size()) {
            // Returns the stored point unscaled. The rounding only converts the widened float back
            // to int.
            return (Math.round(trainingProgram.get(index).getTimeOrDistancePoint()));
        } else {
            return(-1);
        }
    }

    @Override
    public int size() {
        return trainingProgram.size();
    }

    // Parcelable part
    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Required by Parcelable; builds instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<TrainingExecutable> CREATOR = new Parcelable.Creator<TrainingExecutable>() {
        public TrainingExecutable createFromParcel(Parcel in) {
            return new TrainingExecutable(in);
        }

        public TrainingExecutable[] newArray(int size) {
            return new TrainingExecutable[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor. The enums travel as
        // ordinals, so reordering their constants changes how old parcels decode.
        dest.writeSerializable(trainingProgram);
        dest.writeString(programName);
        dest.writeInt(timeOrDistanceAccumulator);
        dest.writeInt(trainingMode.ordinal());
        dest.writeInt(intervalType.ordinal());
    }

    private TrainingExecutable(Parcel parcel) {
        // Reads the fields in exactly the order writeToParcel writes them.
        this.trainingProgram = (ArrayList) parcel.readSerializable();
        this.programName = parcel.readString();
        this.timeOrDistanceAccumulator = parcel.readInt();
        // An ordinal outside values() throws ArrayIndexOutOfBoundsException.
        this.trainingMode = System.ControlMode.values()[parcel.readInt()];
        this.intervalType = IntervalType.values()[parcel.readInt()];
    }
}
