package com.alvedor.rufus.usersession;

import android.os.Parcel;
import android.os.Parcelable;

import com.androidplot.xy.XYSeries;

import java.util.ArrayList;

import app.data.Sample;

import app.download.FileLogger;

import app.settings.DeviceConnection;

/**
 * Step-shaped plot series in which each program segment is a flat line from its start offset to
 * its end offset. It is Parcelable so it can travel in intents and message bundles.
 */
public class TrainingProgramSeries implements XYSeries, Parcelable {

    public static final Creator<TrainingProgramSeries> CREATOR = new Creator<TrainingProgramSeries>() {
        @Override
        public TrainingProgramSeries createFromParcel(Parcel in) {
            return new TrainingProgramSeries(in);
        }

        @Override
        public TrainingProgramSeries[] newArray(int size) {
            return new TrainingProgramSeries[size];
        }
    };

    public enum XAxisUnit {
        ELAPSED_TIME_IN_SECONDS,
        TRAVELED_DISTANCE_IN_METERS
    }

    private String title;
    private ArrayList<Sample> points;
    private int xOffset;
    private DeviceConnection.ControlMode valueType;
    private XAxisUnit unit;

    /**
     * Read order must match writeToParcel exactly. Both enums are stored by ordinal, so reordering
     * either enum changes what an existing parcel decodes to.
     */
    private TrainingProgramSeries(Parcel parcelIn) {
        this.points = (ArrayList<Sample>)parcelIn.readSerializable();
        this.title = parcelIn.readString();
        this.xOffset = parcelIn.readInt();
        this.valueType = DeviceConnection.ControlMode.values()[parcelIn.readInt()];
        this.unit = XAxisUnit.values()[parcelIn.readInt()];
    }

    public TrainingProgramSeries(String title, XAxisUnit unit, DeviceConnection.ControlMode valueType) {
        this.points = new ArrayList<>();
        this.title = title;
        this.xOffset = 0;
        this.unit = unit;
        this.valueType = valueType;
    }

    /**
     * Each segment adds two points with the same value, so adjacent segments share an x and the
     * plot draws steps. Example: from offset 0, addSample(60, 5) then addSample(30, 8) gives
     * (0,5), (60,5), (60,8), (90,8), and xOffset ends at 90.
     */
    public void addSample(int duration, float value) {

        // Create segment start point
        FileLogger.debug("TrainingProgramSeries","Adding program value: " + this.xOffset + ", " + value);
        points.add(new Sample(this.xOffset, value));

        // Create segment end point
        FileLogger.debug("TrainingProgramSeries","Adding program value: " + (this.xOffset + duration) + ", " + value);
        points.add(new Sample(this.xOffset + duration, value));

        // Advance the offset for the next segment
        this.xOffset += duration;
    }

    public XAxisUnit getUnit() {
        return unit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public DeviceConnection.ControlMode getValueType() {
        return valueType;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Number getX(int index) {
        // The plot x is the offset divided by 60 and rounded, e.g. 90 gives 2 because 1.5 rounds
        // up. An out-of-range index gives -1.
        if (index < points.size()) {
            // scale the x value down by 60
            return Math.round(points.get(index).getIndex() / 60.0f);
        }
        return -1;
    }

    @Override
    public Number getY(int index) {
        return points.get(index).getValue();
    }

    /**
     * Get the rounded x value at the given index, or -1 if out of range
     */
    public int getRoundedX(int index) {
        // Unlike getX, this value is not divided by 60.
        if (index < points.size()) {
            return Math.round(points.get(index).getIndex());
        }
        return -1;
    }

    @Override
    public int size() {
        return points.size();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.points);
        dest.writeString(this.title);
        dest.writeInt(this.xOffset);
        dest.writeInt(this.valueType.ordinal());
        dest.writeInt(this.unit.ordinal());
    }
}
