/*
 * Shows live training data as two stacked androidplot charts: heart rate on the top plot and speed
 * on the bottom one, each shown against time or distance. When the host activity is created, the
 * fragment reads the user's plot settings and builds label formats and line styles. It then fixes
 * the axes, adds optional dashed constraint lines and attaches the activity's reading histories as
 * series. Later the activity calls back with history changes, which redraw the matching plot, and
 * with time-limit events, which slide that plot's domain window. refreshSeries swaps the setpoint
 * series when the control mode changes.
 */
package activities;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.YValueMarker;
import com.alvedor.rufus.R;
import com.alvedor.rufus.gui.screen.TrainingActivity;
import com.alvedor.rufus.usersession.ReadingHistory;

import app.download.FileLogger;
import app.download.LabeledFormat;
import app.download.MinutesFormat;
import app.registry.RufusRegistry;
import app.settings.SettingsModel;
import app.settings.TrainingGoal;

import java.text.Format;
import java.util.Locale;
import java.util.Optional;

public class TrainingPlotsFragment extends BaseFragment
{
   public static final String TAG = TrainingPlotsFragment.class.getSimpleName();

   private LinearLayout plotsLayout;
   private XYPlot bottomPlot;
   private XYPlot topPlot;
   /**
    * Plot settings from the user's preferences; read in onActivityCreated before any axis setup
    * uses them.
    */
   private TrainingGoal plotConfig;

   private LineAndPointFormatter topFormatter;
   private LineAndPointFormatter bottomFormatter;
   private LineAndPointFormatter historyFormatter;

   private Format heartRateFormat;
   private Format speedFormat;

   /**
    * An empty Optional means no constraint, so no marker line is drawn on that plot.
    */
   private Optional<Float> speedConstraint;
   private Optional<Float> heartRateConstraint;

   /**
    * Display density in pixels per dp, used to scale the line widths of the series.
    */
   private float density;

   private static void setLabelFormat(final XYPlot plot, Format format) {
      plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(format);
   }

   /**
    * The setpoint history, either manual or the training program, goes on the plot of the quantity
    * being controlled: speed mode puts it on the bottom plot, pulse mode on the top. It is added
    * before the live series, and refreshSeries keeps that same order.
    */
   private void addSeries() {
      TrainingActivity activity = (TrainingActivity) getActivity();
      switch (activity.getControlMode()) {
         case SPEED_MODE:
            if (!activity.isTrainingProgramModeActive()) {
               bottomPlot.addSeries(activity.getManualSetpointSession(), historyFormatter);
            } else {
               bottomPlot.addSeries(activity.getTrainingProgram(), historyFormatter);
            }
            break;
         case PULSE_MODE:
            if (!activity.isTrainingProgramModeActive()) {
               topPlot.addSeries(activity.getManualSetpointSession(), historyFormatter);
            } else {
               topPlot.addSeries(activity.getTrainingProgram(), historyFormatter);
            }
            break;
      }
      // The live heart-rate and speed histories are added in every mode, whichever plot received
      // the setpoint.
      topPlot.addSeries(activity.getHrmSession(), topFormatter);
      bottomPlot.addSeries(activity.getSpeedSession(), bottomFormatter);
   }

   /**
    * Truncates toward zero, e.g. 2.5 minutes gives 2.5 * 60 * 1000 = 150000 ms.
    */
   private long minutesToMillis(final double minutes) {
      return (long) (minutes * 60 * 1000);
   }

   /**
    * Draws a horizontal dashed line at the constraint value, with a label, and does nothing when
    * the Optional is empty.
    */
   private void addConstraintMarker(final XYPlot plot, final Optional<Float> constraint, final String unit) {
      if (constraint.isPresent()) {
         YValueMarker marker = new YValueMarker(constraint.get(),
               String.format(Locale.getDefault(), "Constraint: %.0f " + unit, constraint.get()));
         // Dashes 8 dp long with 8 dp gaps, converted to pixels for the screen.
         DashPathEffect dashPathEffect = new DashPathEffect(new float[]{PixelUtils.dpToPix(8), PixelUtils.dpToPix(8)}, 0);
         marker.getLinePaint().setPathEffect(dashPathEffect);
         marker.getLinePaint().setStrokeWidth(PixelUtils.dpToPix(1));
         marker.getTextPaint().setTextSize(PixelUtils.dpToPix(10));
         marker.getTextPaint().setColor(Color.BLACK);
         plot.addMarker(marker);
      }
   }

   private void setupTopPlot() {
      setupDomain(topPlot);
      // The heart-rate axis steps by defaultInterval, while the speed axis in setupBottomPlot
      // steps by rangeFactor.
      setupRange(topPlot, heartRateFormat, plotConfig.defaultInterval(), plotConfig.getMinHeartRate(), plotConfig.getMaxHeartRate());
      addConstraintMarker(topPlot, heartRateConstraint, "bpm");
   }

   private void setupPlots() {
      setupTopPlot();
      setupBottomPlot();
   }

   private void setupBottomPlot() {
      setupDomain(bottomPlot);
      setupRange(bottomPlot, speedFormat, plotConfig.rangeFactor(), plotConfig.getMinSpeed(), plotConfig.getMaxSpeed());
      addConstraintMarker(bottomPlot, speedConstraint, "km/h");
   }

   /**
    * The x axis runs from 0 to either the time range in milliseconds or the distance, with grid
    * steps in the same unit. With a 10-minute range and a 2-minute step, the bound is 600000 and
    * the step is 120000.
    */
   private void setupDomain(XYPlot plot) {
      Number rightHandBound;
      long stepSize;
      switch (plotConfig.getType()) {
         case TIME:
            rightHandBound = minutesToMillis(plotConfig.getTimeRange());
            stepSize = minutesToMillis(plotConfig.stepSize());
            break;
         case DISTANCE:
            rightHandBound = plotConfig.getDistance();
            stepSize = (long)plotConfig.splitDistance();
            break;
         // Any other plot type is logged, and the plot's domain is left as the library default.
         default:
            FileLogger.error(TAG, "Invalid plot type");
            return;
      }
      plot.setDomainStep(StepMode.INCREMENT_BY_VAL, stepSize);
      plot.setDomainBoundaries(0, rightHandBound, BoundaryMode.FIXED);
      XYGraphWidget graphWidget = plot.getGraph();
      // domainFormat must already be built, which onActivityCreated does before it calls
      // setupPlots.
      graphWidget.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(domainFormat);
      graphWidget.getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[]{3, 2}, 1));
   }

   /**
    * Fixes the y axis to the range min to max. Grid lines fall every stepSize units, and left-edge
    * labels use the given format.
    */
   private void setupRange(XYPlot plot, Format format, double stepSize, Number min, Number max) {
      plot.setRangeStep(StepMode.INCREMENT_BY_VAL, stepSize);
      plot.setRangeBoundaries(min, max, BoundaryMode.FIXED);
      XYGraphWidget graphWidget = plot.getGraph();
      graphWidget.getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(format);
      graphWidget.getRangeGridLinePaint().setPathEffect(new DashPathEffect(new float[]{3, 2}, 1));
   }

   /**
    * Moves the plot's x window to the history's cutoff..limit span and updates the label value of
    * the shared domainFormat to the new limit. Both plots share this one format object.
    */
   private void setupSensorPlot(XYPlot plot, ReadingHistory history) {
      setHistoryDomain(plot, history);
      domainFormat.setLabelValue(history.getLimit());
      setLabelFormat(plot, domainFormat);
   }

   private static void setHistoryDomain(XYPlot plot, ReadingHistory history) {
      plot.setDomainBoundaries(history.getCutoff(), history.getLimit(), BoundaryMode.FIXED);
   }

   /**
    * Created in onActivityCreated according to the plot type and shared by the x-axis labels of
    * both plots.
    */
   private LabeledFormat domainFormat;

   /**
    * Called when the control mode changes. It removes the live series and the training program
    * from the controlled plot. It then adds the manual setpoint and re-adds the live series, so
    * the live series again follows the setpoint in the plot's series order.
    */
   public void refreshSeries() {
      TrainingActivity activity = (TrainingActivity) getActivity();
      switch (activity.getControlMode()) {
         case SPEED_MODE:
            bottomPlot.removeSeries(activity.getSpeedSession());
            bottomPlot.removeSeries(activity.getTrainingProgram());
            bottomPlot.addSeries(activity.getManualSetpointSession(), historyFormatter);
            bottomPlot.addSeries(activity.getSpeedSession(), bottomFormatter);
            break;
         case PULSE_MODE:
            topPlot.removeSeries(activity.getHrmSession());
            topPlot.removeSeries(activity.getTrainingProgram());
            topPlot.addSeries(activity.getManualSetpointSession(), historyFormatter);
            topPlot.addSeries(activity.getHrmSession(), topFormatter);
            break;
      }
   }

   /**
    * Runs after onCreateView, so both plots exist here. Formats and formatters are built first
    * because setupPlots and addSeries read them.
    */
   @Override public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      density = getResources().getDisplayMetrics().density;

      SettingsModel model = RufusRegistry.getInstance().getConnection().getUser().getPreferences();
      plotConfig = model.getPlotParameters();

      switch (plotConfig.getType()) {
         case TIME:
            domainFormat = new MinutesFormat(getString(R.string.minutesUnit), minutesToMillis(plotConfig.getTimeRange()));
            break;
         case DISTANCE:
            domainFormat = new LabeledFormat(getString(R.string.distanceUnitMeter), (float) plotConfig.getDistance());
            break;
      }
      // Heart-rate and speed labels get their unit string and the axis maximum as their label
      // value.
      heartRateFormat = new LabeledFormat(getString(R.string.heartRateUnit), (float) plotConfig.getMaxHeartRate());
      speedFormat = new LabeledFormat(getString(R.string.speedUnit), (float) plotConfig.getMaxSpeed());

      speedConstraint = model.getSpeedConstraint();
      heartRateConstraint = model.getPulseConstraint();

      topFormatter =
            new LineAndPointFormatter(Color.RED, null, null, null);
      bottomFormatter =
            new LineAndPointFormatter(Color.BLUE, null, null, null);
      historyFormatter =
            new LineAndPointFormatter(Color.GREEN, null, null, null);
      topFormatter.getLinePaint().setStrokeWidth(3 * density);
      bottomFormatter.getLinePaint().setStrokeWidth(3 * density);
      // The setpoint line is drawn 4 dp wide, 1 dp wider than the live lines.
      historyFormatter.getLinePaint().setStrokeWidth(4 * density);
      setupPlots();
      addSeries();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.trainingscreen_tab_plots, container, false);

      topPlot = view.findViewById(R.id.plotTop);
      bottomPlot = view.findViewById(R.id.plotBottom);

      plotsLayout = view.findViewById(R.id.layoutPlots);
      // The whole plot area forwards clicks to the host activity, which acts as the click
      // listener.
      plotsLayout.setOnClickListener((TrainingActivity) getActivity());

      return view;
   }

   /**
    * Releases the plot caches and drops the plot references. Plot-touching callbacks must
    * therefore not arrive after this point.
    */
   @Override public void onDestroy() {
      topPlot.destroyDrawingCache();
      bottomPlot.destroyDrawingCache();
      topPlot = null;
      bottomPlot = null;
      super.onDestroy();
   }

   @Override public void onPause() {
      topPlot.destroyDrawingCache();
      bottomPlot.destroyDrawingCache();
      super.onPause();
   }

   /**
    * Redraws both plots so data that arrived while paused is shown.
    */
   @Override public void onResume() {
      super.onResume();
      topPlot.redraw();
      bottomPlot.redraw();
   }

   /**
    * Picks the plot by comparing titles with the activity's live histories. A history whose title
    * matches neither is ignored without logging.
    */
   public void onHistoryChanged(ReadingHistory history) {
      FileLogger.debug(TAG, "Sensor history changed for " + history.getTitle());
      TrainingActivity activity = (TrainingActivity) getActivity();
      ReadingHistory hrmSession = activity.getHrmSession();
      ReadingHistory speedSession = activity.getSpeedSession();

      XYPlot targetPlot;
      if (history.getTitle().equals(hrmSession.getTitle())) {
         targetPlot = topPlot;
      } else if (history.getTitle().equals(speedSession.getTitle())) {
         targetPlot = bottomPlot;
      } else {
         return;
      }
      targetPlot.redraw();
   }

   /**
    * Unlike onHistoryChanged, an unmatched title is logged as a warning here.
    */
   public void onHistoryTimeLimitReached(ReadingHistory history) {
      FileLogger.debug(TAG, "Sensor history time limit of " + history.getTitle() + " reached: new max timestamp " +
            history.getLastTime());
      TrainingActivity activity = (TrainingActivity) getActivity();
      ReadingHistory hrmSession = activity.getHrmSession();
      ReadingHistory speedSession = activity.getSpeedSession();
      XYPlot targetPlot;
      if (history.getTitle().equals(hrmSession.getTitle())) {
         targetPlot = topPlot;
      } else if (history.getTitle().equals(speedSession.getTitle())) {
         targetPlot = bottomPlot;
      } else {
         FileLogger.warn(TAG, "Received unknown history: " + history.getTitle());
         return;
      }
      // Slides the matched plot's x window to the history's new span instead of only redrawing it.
      setupSensorPlot(targetPlot, history);
   }
}
