package com.alvedor.rufus.common;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class PlotDomainFormatter extends Format {

    private String unit;
    private double maxValue;
    private double incrementPerTick;

    public PlotDomainFormatter(String inUnit, double inMaxValue, double inIncrementPerTick) {
        this.unit = inUnit;
        this.maxValue = inMaxValue;
        this.incrementPerTick = inIncrementPerTick;
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo,
                               FieldPosition pos) {
        double value = ((Number)obj).doubleValue();
        if (Math.abs(this.maxValue - value) < 0.001) {
            toAppendTo.append(this.unit);
        } else {
            int intValue = (int)value;
            toAppendTo.append(intValue);
        }
        return toAppendTo;
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        // XXX we use only for output
        return null;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public double getIncrementPerTick() {
        return incrementPerTick;
    }

    public void setIncrementPerTick(double incrementPerTick) {
        this.incrementPerTick = incrementPerTick;
    }
}
