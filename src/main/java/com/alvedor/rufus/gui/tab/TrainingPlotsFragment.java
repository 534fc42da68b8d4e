/*
 * Shows two fixed-range time plots, heart rate on top and speed below, for the training screen
 * hosted by TrainingActivity. onCreateView binds the plot views, then onActivityCreated reads the
 * active user's plot parameters and optional constraints, styles both plots and adds the series
 * the activity owns. The formatter fields that setupPlotsGraphics assigns are reused later by
 * addSeriesToPlots and changeToManualControlMode, so setup must run first. Afterwards the activity
 * drives the plots through onSensorHistoryChanged, which redraws, and
 * onSensorHistoryTimeLimitReached, which slides the time axis; each call matches the history by
 * title.
 */
package com.alvedor.rufus.gui.tab;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.androidplot.xy.YValueMarker;
import com.alvedor.rufus.R;
import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.Optional;
import com.alvedor.rufus.environment.PlotParameters;
import com.alvedor.rufus.environment.UserPreferences;
import com.alvedor.rufus.gui.screen.TrainingActivity;
import com.alvedor.rufus.usersession.SensorHistorySeries;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Locale;

public class TrainingPlotsFragment extends TrainingScreenBaseTabFragment {

    public static final String TAG = TrainingPlotsFragment.class.getSimpleName();

    /**
     * Kept as fields because the same formatter objects are passed again whenever series are
     * removed and re-added; the set-point formatter is used on whichever plot the control mode
     * selects.
     */
    private LineAndPointFormatter mFormatHeartRatePlot;
    private LineAndPointFormatter mFormatSpeedPlot;
    private LineAndPointFormatter mFormatSetPointPlot;
    private XYPlot mPlotHeartRate;
    private XYPlot mPlotSpeed;
    private LinearLayout layoutPlots;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.trainingscreen_tab_plots, container, false);

        mPlotHeartRate = (XYPlot) rootView.findViewById(R.id.plotTop);
        mPlotSpeed = (XYPlot) rootView.findViewById(R.id.plotBottom);
        layoutPlots = (LinearLayout) rootView.findViewById(R.id.layoutPlots);
        // The cast requires the hosting activity to be a TrainingActivity that also serves as the
        // click listener; any other host throws ClassCastException here.
        layoutPlots.setOnClickListener((TrainingActivity) getActivity());
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Preferences are read once, when the activity is created, so later changes to them do not
        // restyle plots that are already set up.
        UserPreferences userPreferences = RufusRegistry.getInstance().getSystem().getActiveUser().getUserPreferences();
        PlotParameters plotParameters = userPreferences.getPlotParameters();
        Optional<Float> speedConstraint = userPreferences.getSpeedConstraintInKmh();
        Optional<Float> heartRateConstraint = userPreferences.getPulseConstraintInBpm();

        // setupPlotsGraphics must come first: addSeriesToPlots passes the formatter fields it
        // creates.
        setupPlotsGraphics(plotParameters, speedConstraint, heartRateConstraint);
        addSeriesToPlots();
    }

    @Override
    public void onPause() {
        mPlotHeartRate.destroyDrawingCache();
        mPlotSpeed.destroyDrawingCache();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mPlotHeartRate.destroyDrawingCache();
        mPlotSpeed.destroyDrawingCache();
        // Clearing the plot references lets setUserVisibleHint see the views as gone and skip
        // redrawing after destroy.
        mPlotHeartRate = null;
        mPlotSpeed = null;
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView or after onDestroy, when the plot fields are
        // null, so redraw only when both exist.
        if (isVisibleToUser && mPlotHeartRate != null && mPlotSpeed != null) {
            mPlotHeartRate.redraw();
            mPlotSpeed.redraw();
        }
    }

    private void setupPlotsGraphics(PlotParameters plotParameters,
                                    Optional<Float> speedConstraint,
                                    Optional<Float> heartRateConstraint) {

        // Only a line colour is given, with no vertex, fill or point-label format, so each series
        // is drawn as a plain line.
        mFormatHeartRatePlot = new LineAndPointFormatter(Color.RED, null, null, null);

        mFormatSpeedPlot = new LineAndPointFormatter(Color.BLUE, null, null, null);

        mFormatSetPointPlot = new LineAndPointFormatter(Color.parseColor("#00FF00"), null, null, null);

        // Each axis format gets its axis maximum, so the tick at that maximum shows the unit text
        // instead of a number.
        Format timeValueFormat = plotValueFormatFactory(getString(R.string.minutesUnit),
                plotParameters.getTimePlotMaxInMinutes());
        Format speedValueFormat = plotValueFormatFactory(getString(R.string.speedUnit),
                plotParameters.getSpeedPlotMaxInKmh());
        Format heartRateValueFormat = plotValueFormatFactory(getString(R.string.heartRateUnit),
                plotParameters.getHeartRatePlotMaxInBpm());

        // Line widths scale with the screen density
        final float scale = getResources().getDisplayMetrics().density;
        // Widths are given in dp and converted to pixels: at density 2.0 the measured lines are 6
        // px and the set-point line is 8 px, so the target stays wider than the measurements.
        mFormatHeartRatePlot.getLinePaint().setStrokeWidth(3*scale);
        mFormatSpeedPlot.getLinePaint().setStrokeWidth(3*scale);
        mFormatSetPointPlot.getLinePaint().setStrokeWidth(4*scale);

        // Remove legend and labels
        mPlotHeartRate.getLayoutManager().remove(mPlotHeartRate.getLegendWidget());
        mPlotHeartRate.getLayoutManager().remove(mPlotHeartRate.getDomainLabelWidget());
        mPlotHeartRate.getLayoutManager().remove(mPlotHeartRate.getRangeLabelWidget());

        mPlotHeartRate.getGraphWidget().setDomainValueFormat(timeValueFormat);
        mPlotHeartRate.getGraphWidget().setRangeValueFormat(heartRateValueFormat);
        // Dashed grid lines use 3 px on, 2 px off, starting 1 px into the pattern.
        mPlotHeartRate.getGraphWidget().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[]{3, 2}, 1));
        mPlotHeartRate.getGraphWidget().getRangeGridLinePaint().setPathEffect(new DashPathEffect(new float[]{3, 2}, 1));
        // INCREMENT_BY_VAL puts a tick every given number of minutes rather than a fixed tick
        // count.
        mPlotHeartRate.setDomainStep(XYStepMode.INCREMENT_BY_VAL, plotParameters.getTimeStepPerTickInMinutes());
        mPlotHeartRate.setRangeStep(XYStepMode.INCREMENT_BY_VAL, plotParameters.getHeartRateStepPerTickInBpm());
        // FIXED boundaries stop the axis from rescaling to the data, so the scale stays as
        // configured.
        mPlotHeartRate.setRangeBoundaries(plotParameters.getHeartRatePlotMinInBpm(),
                plotParameters.getHeartRatePlotMaxInBpm(), BoundaryMode.FIXED);
        mPlotHeartRate.setDomainBoundaries(plotParameters.getTimePlotMinInMinutes(),
                plotParameters.getTimePlotMaxInMinutes(), BoundaryMode.FIXED);

        // The constraint line is drawn only when the user has set one.
        if (heartRateConstraint.isPresent()) {
            // The label rounds to a whole number, e.g. 150.4 becomes "Constraint: 150 bpm".
            YValueMarker heartRateConstraintMarker = new YValueMarker(heartRateConstraint.get(), String.format(Locale.getDefault(),
                    "Constraint: %.0f bpm", heartRateConstraint.get()));
            // 8 dp dashes with 8 dp gaps, converted to pixels so the pattern looks the same at
            // every density.
            DashPathEffect dashPathEffect = new DashPathEffect(new float[]{PixelUtils.dpToPix(8),
                    PixelUtils.dpToPix(8)}, 0);
            heartRateConstraintMarker.getLinePaint().setPathEffect(dashPathEffect);
            heartRateConstraintMarker.getLinePaint().setStrokeWidth(PixelUtils.dpToPix(1));
            heartRateConstraintMarker.getTextPaint().setTextSize(PixelUtils.dpToPix(14));
            heartRateConstraintMarker.getTextPaint().setColor(Color.BLACK);
            mPlotHeartRate.addMarker(heartRateConstraintMarker);
        }

        // Remove legend and labels
        mPlotSpeed.getLayoutManager().remove(mPlotSpeed.getLegendWidget());
        mPlotSpeed.getLayoutManager().remove(mPlotSpeed.getDomainLabelWidget());
        mPlotSpeed.getLayoutManager().remove(mPlotSpeed.getRangeLabelWidget());

        mPlotSpeed.getGraphWidget().setDomainValueFormat(timeValueFormat);
        mPlotSpeed.getGraphWidget().setRangeValueFormat(speedValueFormat);
        mPlotSpeed.getGraphWidget().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[]{3, 2}, 1));
        mPlotSpeed.getGraphWidget().getRangeGridLinePaint().setPathEffect(new DashPathEffect(new float[]{3, 2}, 1));
        mPlotSpeed.setDomainStep(XYStepMode.INCREMENT_BY_VAL, plotParameters.getTimeStepPerTickInMinutes());
        mPlotSpeed.setRangeStep(XYStepMode.INCREMENT_BY_VAL, plotParameters.getSpeedStepValueInKmh());
        mPlotSpeed.setRangeBoundaries(plotParameters.getSpeedPlotMinInKmh(),
                plotParameters.getSpeedPlotMaxInKmh(), BoundaryMode.FIXED);
        mPlotSpeed.setDomainBoundaries(plotParameters.getTimePlotMinInMinutes(),
                plotParameters.getTimePlotMaxInMinutes(), BoundaryMode.FIXED);

        if (speedConstraint.isPresent()) {
            // Precision "01" means one decimal, e.g. 12 becomes "Constraint: 12.0 km/h".
            YValueMarker speedConstraintMarker = new YValueMarker(speedConstraint.get(), String.format(Locale.getDefault(),
                    "Constraint: %.01f km/h", speedConstraint.get()));
            DashPathEffect dashPathEffect = new DashPathEffect(new float[]{PixelUtils.dpToPix(8),
                    PixelUtils.dpToPix(8)}, 0);
            speedConstraintMarker.getLinePaint().setPathEffect(dashPathEffect);
            speedConstraintMarker.getLinePaint().setStrokeWidth(PixelUtils.dpToPix(1));
            speedConstraintMarker.getTextPaint().setTextSize(PixelUtils.dpToPix(14));
            speedConstraintMarker.getTextPaint().setColor(Color.BLACK);
            mPlotSpeed.addMarker(speedConstraintMarker);
        }
    }

    /**
     * Builds an axis label format that writes the unit text for the tick equal to lastValue and a
     * number for every other tick.
     */
    private Format plotValueFormatFactory(final String lastValueLabel, final double lastValue) {
        return new Format() {
            private static final long serialVersionUID = 1L;
            // Axes ending below 4 show two decimals, e.g. "1.50", because whole numbers would
            // repeat; larger axes truncate with intValue, so 12.7 shows as "12".
            private final boolean shouldUseSmallSteps = lastValue < 4;
            private final DecimalFormat df = new DecimalFormat("0.00");
            @Override
            public StringBuffer format(Object obj, @NonNull StringBuffer toAppendTo,
                                       @NonNull FieldPosition pos) {
                Number num = (Number) obj;

                // A 0.001 tolerance lets a computed tick such as 29.9999 still count as the axis
                // maximum of 30 and get the unit label.
                if (Math.abs(lastValue - num.doubleValue()) < 0.001) {
                    toAppendTo.append(lastValueLabel);
                } else {
                    if (shouldUseSmallSteps)
                        toAppendTo.append(df.format(num.doubleValue()));
                    else
                        toAppendTo.append(num.intValue());
                }
                return toAppendTo;
            }
            @Override
            public Object parseObject(String source, @NonNull ParsePosition pos) {
                // Parsing is not supported; the format is only used to write labels.
                return null;
            }
        };
    }

    /**
     * The set-point series goes on the plot the control mode regulates, either the manual
     * set-point history or the training program, and each measured history goes on its own plot;
     * other modes get only the measured series.
     */
    private void addSeriesToPlots() {

        TrainingActivity trainingActivity = (TrainingActivity) getActivity();

        switch (trainingActivity.getControlMode()) {
            case SPEED_MODE:
                if (!trainingActivity.isTrainingProgramMode()) {
                    mPlotSpeed.addSeries(trainingActivity.getManualSetPointHistory(), mFormatSetPointPlot);
                } else {
                    mPlotSpeed.addSeries(trainingActivity.getTrainingProgram(), mFormatSetPointPlot);
                }
                break;
            case PULSE_MODE:
                if (!trainingActivity.isTrainingProgramMode()) {
                    mPlotHeartRate.addSeries(trainingActivity.getManualSetPointHistory(), mFormatSetPointPlot);
                } else {
                    mPlotHeartRate.addSeries(trainingActivity.getTrainingProgram(), mFormatSetPointPlot);
                }
                break;
            default:
                break;
        }

        // The measured series are added after any set-point series; changeToManualControlMode
        // keeps this order when it re-adds them.
        mPlotHeartRate.addSeries(trainingActivity.getHeartRateHistory(), mFormatHeartRatePlot);
        mPlotSpeed.addSeries(trainingActivity.getSpeedHistory(), mFormatSpeedPlot);

        // If either history has already shifted its window, both plots replace the configured time
        // range with the history's own range. For example, shift 10 and maximum time stamp 40 give
        // an axis of 10 to 40, with the unit label at 40.
        if ((trainingActivity.getHeartRateHistory().getTotalShiftedTimeInMin() +
                trainingActivity.getSpeedHistory().getTotalShiftedTimeInMin()) > 0) {
            mPlotHeartRate.setDomainBoundaries(trainingActivity.
                    getHeartRateHistory().getTotalShiftedTimeInMin(),
                    trainingActivity.getHeartRateHistory().getMaxTimeStampInMin(),
                    BoundaryMode.FIXED);
            // A new format is needed because the value that gets the unit label is now the
            // history's maximum time stamp.
            mPlotHeartRate.setDomainValueFormat(plotValueFormatFactory(getString(R.string.minutesUnit),
                    trainingActivity.getHeartRateHistory().getMaxTimeStampInMin()));

            mPlotSpeed.setDomainBoundaries(trainingActivity.
                            getSpeedHistory().getTotalShiftedTimeInMin(),
                    trainingActivity.getSpeedHistory().getMaxTimeStampInMin(),
                    BoundaryMode.FIXED);
            mPlotSpeed.setDomainValueFormat(plotValueFormatFactory(getString(R.string.minutesUnit),
                    trainingActivity.getSpeedHistory().getMaxTimeStampInMin()));
        }
    }


    /**
     * Replaces the training-program series with the manual set-point history on the regulated
     * plot. The measured series is removed and re-added after it, so it stays last in order. The
     * control mode is read at the time of the call.
     */
    public void changeToManualControlMode() {

        TrainingActivity trainingActivity = (TrainingActivity) getActivity();

        switch (trainingActivity.getControlMode()) {
            case SPEED_MODE:
                mPlotSpeed.removeSeries(trainingActivity.getSpeedHistory());
                mPlotSpeed.removeSeries(trainingActivity.getTrainingProgram());
                mPlotSpeed.addSeries(trainingActivity.getManualSetPointHistory(),
                        mFormatSetPointPlot);
                mPlotSpeed.addSeries(trainingActivity.getSpeedHistory(), mFormatSpeedPlot);
                break;
            case PULSE_MODE:
                mPlotHeartRate.removeSeries(trainingActivity.getHeartRateHistory());
                mPlotHeartRate.removeSeries(trainingActivity.getTrainingProgram());
                mPlotHeartRate.addSeries(trainingActivity.getManualSetPointHistory(),
                        mFormatSetPointPlot);
                mPlotHeartRate.addSeries(trainingActivity.getHeartRateHistory(),
                        mFormatHeartRatePlot);
                break;
            default:
                break;
        }
    }

    /**
     * Histories are matched by title. Only the matching plot is redrawn, and a title that matches
     * neither history is ignored.
     */
    public void onSensorHistoryChanged(SensorHistorySeries history) {
        TrainingActivity trainingActivity = (TrainingActivity) getActivity();

        if (history.getTitle().equals(trainingActivity.getHeartRateHistory().getTitle())) {
            mPlotHeartRate.redraw();
        } else if (history.getTitle().equals(trainingActivity.getSpeedHistory().getTitle())) {
            mPlotSpeed.redraw();
        }
    }

    /**
     * Moves the matching plot's time axis to the history's shifted window and rebuilds its label
     * format for the new maximum, so the unit label follows the right edge.
     */
    public void onSensorHistoryTimeLimitReached(SensorHistorySeries history) {
        TrainingActivity trainingActivity = (TrainingActivity) getActivity();

        if (history.getTitle().equals(trainingActivity.getHeartRateHistory().getTitle())) {
            mPlotHeartRate.setDomainBoundaries(history.getTotalShiftedTimeInMin(),
                    history.getMaxTimeStampInMin(),BoundaryMode.FIXED);
            mPlotHeartRate.getGraphWidget().setDomainValueFormat(plotValueFormatFactory(getString(R.string.minutesUnit),
                    trainingActivity.getHeartRateHistory().getMaxTimeStampInMin()));
        } else if (history.getTitle().equals(trainingActivity.getSpeedHistory().getTitle())) {
            mPlotSpeed.setDomainBoundaries(history.getTotalShiftedTimeInMin(),
                    history.getMaxTimeStampInMin(), BoundaryMode.FIXED);
            mPlotSpeed.getGraphWidget().setDomainValueFormat(plotValueFormatFactory(getString(R.string.minutesUnit),
                    trainingActivity.getSpeedHistory().getMaxTimeStampInMin()));
        }
    }
}
