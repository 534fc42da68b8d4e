/*
 * Shows a bar chart of heart-rate counts taken from the host TrainingActivity's histogram series,
 * and colours each bar by the heart-rate zone its x value falls in. onCreateView sets up the plot,
 * dashed grid and first fixed boundaries. onActivityCreated then adds the series and derives the
 * domain from the user's maximum heart rate through HeartRateZones. updateHeartRate and onResume
 * raise the count axis so the tallest bar fits, then redraw. HeartRateRenderer reads the shared
 * heartRateZones field, so bars can only be coloured after onActivityCreated has set it.
 */
package activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidplot.ui.SeriesRenderer;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.alvedor.rufus.R;
import com.alvedor.rufus.gui.screen.TrainingActivity;

import app.data.HeartRateZones;
import app.data.HistorySeries;
import app.download.LabeledFormat;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;

public class HeartRateHistogramFragment extends BaseFragment {

    private XYPlot plot;

    private HeartRateZones heartRateZones;

    /**
     * Count-axis bounds: rangeMin stays 0, and rangeMax starts at 50 and is only ever raised, in
     * steps of 25.
     */
    private int rangeMin = 0;
    private int rangeMax = 50;
    /**
     * Heart-rate axis bounds stay 0..0 until onActivityCreated computes them from the user's
     * zones.
     */
    private int domainMin = 0;
    private int domainMax = 0;

    /**
     * Set in onAttach, which runs before onActivityCreated and onResume, where it is read.
     */
    TrainingActivity activity = null;
    /**
     * One step for both axes: domain lines every 10 heart-rate units and range lines every 10
     * counts.
     */
    private int tickStep = 10;

    /**
     * Grows the range in steps of 25 until it covers newMax. From 50 with a count of 90, one call
     * gives 100.
     */
    private void extendRangeIfNeeded(int newMax) {
        if (newMax > rangeMax) {
            while (newMax > rangeMax) {
                rangeMax += 25;
            }
            // The left-axis label format is built from rangeMax, so it is rebuilt here together
            // with the fixed boundaries.
            updateRangeBoundaries();
        }
    }

    /**
     * Only the maximum count of the passed series is used; the bars drawn belong to the series
     * added in onActivityCreated.
     */
    public void updateHeartRate(HistorySeries heartRateHistogram) {
        extendRangeIfNeeded(heartRateHistogram.getMaxCount());
        plot.redraw();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Attaching this formatter is what makes the plot draw the series with HeartRateRenderer
        // and its per-zone colours.
        HeartRateFormatter series1Format = new HeartRateFormatter(Color.YELLOW, Color.LTGRAY);
        plot.addSeries(activity.getHeartRateHistogram(), series1Format);

        RufusRegistry registry = RufusRegistry.getInstance();
        DeviceConnection session = registry.getConnection();

        heartRateZones = new HeartRateZones(session.getUser().getMaxHeartRate());
        // Both bounds become multiples of 10: with getPercent50 at 95 and getAdjustedMax at 186,
        // domainMin = (90 / 10) * 10 = 90 and domainMax = (191 / 10) * 10 = 190.
        domainMin = ((heartRateZones.getPercent50() - 5) / 10) * 10;
        domainMax = ((heartRateZones.getAdjustedMax() + 5) / 10) * 10;
        // This replaces the 0..0 domain that onCreateView applied before the zones were known.
        updateDomainBoundaries();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a TrainingActivity; any other host throws
        // ClassCastException here.
        activity = (TrainingActivity) getActivity();
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.trainingscreen_tab_hr_histogram, container, false);
        LinearLayout layout = v.findViewById(R.id.layout_heart_rate_histogram);
        layout.setOnClickListener((TrainingActivity) getActivity());

        // initialize our XYPlot reference:
        plot = v.findViewById(R.id.hr_histogram);

        plot.setDomainStep(StepMode.INCREMENT_BY_VAL, tickStep);
        plot.setRangeStep(StepMode.INCREMENT_BY_VAL, tickStep);

        // Grid lines are drawn as dashes 3 px long with 2 px gaps, starting 1 px into the pattern.
        plot.getGraph().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[]{3, 2}, 1));
        plot.getGraph().getRangeGridLinePaint().setPathEffect(new DashPathEffect(new float[]{3, 2}, 1));

        // Applies the starting bounds (domain 0..0, range 0..50) so the plot has fixed limits
        // before any data arrives.
        updateDomainBoundaries();
        updateRangeBoundaries();

        return v;
    }

    @Override
    public void onDestroy() {
        plot.destroyDrawingCache();
        plot = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        plot.destroyDrawingCache();
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Counts may have grown while the fragment was paused, so the range catches up before the
        // redraw.
        extendRangeIfNeeded(activity.getHeartRateHistogram().getMaxCount());
        plot.redraw();
    }

    public void updateDomainBoundaries() {
        // The bottom-axis labels pair the heart-rate unit string with domainMax, so the format is
        // rebuilt whenever the domain changes.
        LabeledFormat format = new LabeledFormat(this.getString(R.string.heartRateUnit), domainMax);
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(format);
        plot.setDomainBoundaries(domainMin, domainMax, BoundaryMode.FIXED);
    }

    public void updateRangeBoundaries() {
        LabeledFormat format = new LabeledFormat(this.getString(R.string.tickUnit), rangeMax);
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(format);
        plot.setRangeBoundaries(rangeMin, rangeMax, BoundaryMode.FIXED);
    }

    class HeartRateFormatter extends BarFormatter {
        public HeartRateFormatter(int fillColor, int borderColor) {
            super(fillColor, borderColor);
        }
        @Override
        public SeriesRenderer getRendererInstance(XYPlot plot) {
            return new HeartRateRenderer(plot);
        }

        @Override
        public Class<? extends SeriesRenderer> getRendererClass() {
            return HeartRateRenderer.class;
        }
    }

    class HeartRateRenderer extends BarRenderer<BarFormatter> {
        private final int grayZoneColor = Color.parseColor("#a9a9aa");
        private final int blueZoneColor = Color.parseColor("#79deff");
        private final int greenZoneColor = Color.parseColor("#76dd93");
        private final int yellowZoneColor = Color.parseColor("#ffce64");
        private final int redZoneColor = Color.parseColor("#f95858");

        public HeartRateRenderer(XYPlot plot) {
            super(plot);
        }

        /**
         * Returns a new formatter for each bar, chosen by which inclusive zone band holds its x
         * value; the PlusOne lower bounds keep neighbouring integer bands from overlapping. With
         * getPercent60 at 114 and getPercent60Plus1 at 115, x = 115 is blue and x = 114 is gray.
         * Values below getPercent50 or above getAdjustedMax are drawn transparent. The x values
         * must be Integer, or the cast throws.
         */
        @Override
        public BarFormatter getFormatter(int index, XYSeries series) {
            int x = (Integer) series.getX(index);
            if (x >= heartRateZones.getPercent50() && x <= heartRateZones.getPercent60()) {
                return new BarFormatter(grayZoneColor, 0);
            } else if (x >= heartRateZones.getPercent60Plus1() && x <= heartRateZones.getPercent70()) {

                return new BarFormatter(blueZoneColor, 0);
            } else if (x >= heartRateZones.getPercent70Plus1() && x <= heartRateZones.getPercent80()) {
                return new BarFormatter(greenZoneColor,0);
            } else if (x >= heartRateZones.getPercent80Plus1() && x <= heartRateZones.getPercent90()) {
                return new BarFormatter(yellowZoneColor,0);
            } else if (x >= heartRateZones.getPercent90Plus1() && x <= heartRateZones.getAdjustedMax()) {
                return new BarFormatter(redZoneColor,0);
            } else {
                return new BarFormatter(Color.TRANSPARENT,0);
            }
        }
    }
}
