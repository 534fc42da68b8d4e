/*
 * Draws the recorded heart-rate history as a bar histogram in an androidplot XYPlot, with heart
 * rate on the x axis and each bar filled in the color of the training zone its x value falls in.
 * onCreateView builds the plot and adds the activity's histogram series with
 * HistogramBarFormatter, which makes the plot draw that series through HistogramBarRender.
 * onActivityCreated then derives the x-axis bounds from the active user's zone limits. The y-axis
 * top starts at 50 and only grows, through setRangeAxisRange, when the tab becomes visible or
 * onSensorHistoryChanged reports a larger maximum.
 */
package com.alvedor.rufus.gui.tab;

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
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.alvedor.rufus.R;
import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.gui.screen.TrainingActivity;
import com.alvedor.rufus.usersession.SensorHRHistogramHistorySeries;
import com.alvedor.rufus.usersession.UserHeartRateZoneData;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * 
 * Shows all data about the recorded heart rate history, mixed up into bars for
 * satisfactory visualization.
 * 
 */
public class TrainingHRHistogramFragment extends TrainingScreenBaseTabFragment {
	private static final String TAG = TrainingHRHistogramFragment.class
			.getSimpleName();

	private XYPlot hrHistogramPlot;

	private LineAndPointFormatter mFormatHeartRatePlot;

	private UserHeartRateZoneData userHeartRateZoneData;

	/**
	 * Y-axis bounds: the lower stays 0, and the upper starts at 50 and is only ever raised by
	 * setRangeAxisRange.
	 */
	private int tickLoweLimit = 0;

	private int tickUpperLimit = 50;

	/**
	 * X-axis bounds in whole tens, computed in onActivityCreated; both are 0 until then.
	 */
	private int domainlowerLimit = 0;

	private int domainUpperLimit = 0;

	TrainingActivity trainingActivity = null;

	/**
	 * Tick spacing for both axes, so there is a grid line every 10 units.
	 */
	private int incrementVal = 10;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.trainingscreen_tab_hr_histogram, container, false);

		LinearLayout layout_hr_histogram = (LinearLayout) rootView
				.findViewById(R.id.layout_heart_rate_histogram);
		layout_hr_histogram.setOnClickListener((TrainingActivity) getActivity());

		// initialize our XYPlot reference:
		hrHistogramPlot = (XYPlot) rootView.findViewById(R.id.hr_histogram);

		trainingActivity = ((TrainingActivity) getActivity());

		// The single series needs no legend, so its widget is removed from the layout.
		hrHistogramPlot.getLayoutManager().remove(
				hrHistogramPlot.getLegendWidget());

		hrHistogramPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, incrementVal);

		hrHistogramPlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, incrementVal);

		// Dashed grid lines: 3 px drawn, then a 2 px gap, with the pattern started 1 px in.
		hrHistogramPlot.getGraphWidget()
				.getDomainGridLinePaint()
				.setPathEffect(
						new DashPathEffect(new float[] { 3, 2 }, 1.0f));

		hrHistogramPlot.getGraphWidget()
				.getRangeGridLinePaint()
				.setPathEffect(
						new DashPathEffect(new float[] { 3, 2 }, 1.0f));

		setDomainFormatter();

		setRangeFormatter();

		// The yellow fill is not what the bars show; this formatter only routes the series to
		// HistogramBarRender, which picks a zone color for each bar.
		HistogramBarFormatter histogramFormatter = new HistogramBarFormatter(
				Color.YELLOW, Color.LTGRAY);

		hrHistogramPlot.addSeries(trainingActivity
				.getHistogramHeartRateHistory(), histogramFormatter);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		com.alvedor.rufus.environment.System system = RufusRegistry
				.getInstance().getSystem();
		userHeartRateZoneData = new UserHeartRateZoneData(system.getActiveUser()
				.getMaxHRInBpm());
		// Pads each end by 5 bpm and rounds down to a multiple of 10 by integer division; e.g. a
		// zone 1 lower limit of 100 gives 95 → 90, and a zone 5 upper limit of 190 gives 195 →
		// 190.
		domainlowerLimit = ((userHeartRateZoneData.getZ1LowerLimit() - 5) / 10) * 10;
		domainUpperLimit = ((userHeartRateZoneData.getZ5UpperLimit() + 5) / 10) * 10;
		// the domain limits are only known now, so apply them to the plot
		setDomainFormatter();
	}

	/**
	 * Simple formatter which appends last value with given text and any other
	 * value with its numeric value
	 * 
	 */
	private Format plotValueFormatFactory(final String lastValueLabel,
			final int lastValue) {
		// Only the tick equal to lastValue is replaced by the label, so with a top of 50 the ticks
		// read 0, 10 … 40 and then the unit text; values are truncated to int before comparing.
		return new Format() {

			private static final long serialVersionUID = 1L;

			@Override
			public StringBuffer format(Object obj, StringBuffer toAppendTo,
					FieldPosition pos) {
				Number num = (Number) obj;
				if (num.intValue() == lastValue) {
					toAppendTo.append(lastValueLabel);
				} else {
					toAppendTo.append(num.intValue());
				}
				return toAppendTo;
			}

			@Override
			public Object parseObject(String source, ParsePosition pos) {
				return null;
			}
		};
	}

	@Override
	public void onPause() {
		// Frees the plot's cached drawing while the tab is not shown.
		hrHistogramPlot.destroyDrawingCache();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		hrHistogramPlot.destroyDrawingCache();
		// With the reference cleared, setUserVisibleHint skips redraws after destruction.
		hrHistogramPlot = null;
		super.onDestroy();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The visibility hint can arrive before onCreateView or after onDestroy, when the plot is
		// null.
		if (isVisibleToUser && hrHistogramPlot != null) {
			setRangeAxisRange(trainingActivity
					.getHistogramHeartRateHistory().getMaxValue());
			hrHistogramPlot.redraw();
		}
	}

	public void onSensorHistoryChanged(SensorHRHistogramHistorySeries history) {
		// The plot is used without a null check here, so this needs the view to have been created.
		setRangeAxisRange(history.getMaxValue());
		hrHistogramPlot.redraw();
	}

	public void setRangeFormatter() {
		Format rangeFormat = plotValueFormatFactory(
				getString(R.string.tickUnit), tickUpperLimit);

		hrHistogramPlot.getGraphWidget().setRangeValueFormat(rangeFormat);

		hrHistogramPlot.setRangeBoundaries(tickLoweLimit, tickUpperLimit,
				BoundaryMode.FIXED);
	}

	public void setDomainFormatter() {
		Format domainFormat = plotValueFormatFactory(
				getString(R.string.heartRateUnit), domainUpperLimit);

		hrHistogramPlot.getGraphWidget().setDomainValueFormat(domainFormat);

		hrHistogramPlot.setDomainBoundaries(domainlowerLimit, domainUpperLimit,
				BoundaryMode.FIXED);
	}

	/**
	 * Grows in steps of 25 until the value fits and never shrinks. Example: with an upper limit
	 * of 50 and a value of 90, one call gives 100.
	 */
	private void setRangeAxisRange(int val) {
		// A value at or below the current top changes nothing, so the formatter is rebuilt only
		// when the limit moves; e.g. a top of 100 and a value of 101 step once to 125.
		if (val > tickUpperLimit) {
			while (val > tickUpperLimit) {
				tickUpperLimit = tickUpperLimit + 25;
			}
			setRangeFormatter();
		}
	}

	class HistogramBarRender extends BarRenderer<BarFormatter> {

		private final int ZONE1_COLOR = Color.parseColor("#a9a9aa");

		private final int ZONE2_COLOR = Color.parseColor("#79deff");

		private final int ZONE3_COLOR = Color.parseColor("#76dd93");

		private final int ZONE4_COLOR = Color.parseColor("#ffce64");

		private final int ZONE5_COLOR = Color.parseColor("#f95858");

		public HistogramBarRender(XYPlot plot) {
			super(plot);
		}

		@Override
		public BarFormatter getFormatter(int index, XYSeries series) {

			// X values must be Integers, or the cast throws. Zones are tested in order from 1 to 5
			// and the first match wins, so a value inside two overlapping ranges takes the lower
			// zone's color.
			int value = (Integer) series.getX(index);
			if (value >= userHeartRateZoneData.getZ1LowerLimit()
					&& value <= userHeartRateZoneData.getZ1UpperLimit()) {
				return new BarFormatter(ZONE1_COLOR, 0);
			} else if (value >= userHeartRateZoneData.getZ2LowerLimit()
					&& value <= userHeartRateZoneData.getZ2UpperLimit()) {
				return new BarFormatter(ZONE2_COLOR, 0);
			} else if (value >= userHeartRateZoneData.getZ3LowerLimit()
					&& value <= userHeartRateZoneData.getZ3UpperLimit()) {
				return new BarFormatter(ZONE3_COLOR, 0);
			} else if (value >= userHeartRateZoneData.getZ4LowerLimit()
					&& value <= userHeartRateZoneData.getZ4UpperLimit()) {
				return new BarFormatter(ZONE4_COLOR, 0);
			} else if (value >= userHeartRateZoneData.getZ5LowerLimit()
					&& value <= userHeartRateZoneData.getZ5UpperLimit()) {
				return new BarFormatter(ZONE5_COLOR, 0);
			} else {
				// Outside every zone the fill color is 0, which is fully transparent, so the bar
				// does not show.
				return new BarFormatter(0, 0);
			}
		}
	}

	class HistogramBarFormatter extends BarFormatter {

		public HistogramBarFormatter(int fillColor, int borderColor) {
			super(fillColor, borderColor);
		}

		@Override
		public Class<? extends SeriesRenderer> getRendererClass() {
			return HistogramBarRender.class;
		}

		@Override
		public SeriesRenderer getRendererInstance(XYPlot plot) {
			return new HistogramBarRender(plot);

		}
	}

}
