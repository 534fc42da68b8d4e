/*
 * Fills a table of text views with the current training's figures (distance, duration, calories,
 * speed, pace, heart rate, zone texts, cadence and stride length) taken from the activity's
 * TrainingPerformanceData. onCreateView looks up the views and the data object. onActivityCreated
 * fetches the system, whose active user's weight feeds the calorie figure. updateStatus writes the
 * values and runs when the view is created and again each time the tab becomes visible.
 */
package com.alvedor.rufus.gui.tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvedor.rufus.R;
import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.environment.TrainingPerformanceData;
import com.alvedor.rufus.gui.screen.TrainingActivity;

import java.util.Locale;

/**
 * 
 * This Fragment shows the performance data of the training.
 * 
 */
public class TrainingPerformanceFragment extends
		TrainingScreenBaseTabFragment {
	private static final String TAG = TrainingPerformanceFragment.class.getSimpleName();

	/**
	 * Assigned only in onActivityCreated; updateStatus reads the active user's weight from it.
	 */
	private com.alvedor.rufus.environment.System system;
	private TrainingPerformanceData trainingPerformanceData;

	private TextView mDistance;
	private TextView mDuration;
	private TextView mCalories;
	private TextView mVelocityAverage;
	private TextView mVelocityMax;
	private TextView mPaceAverage;
	private TextView mPaceMax;
	private TextView mHeartRateAverage;
	private TextView mHeartRateMax;
	private TextView mFatBurningZone;
	private TextView mAerobicZone;
	private TextView mAnaerobicZone;
	private TextView mCadenceAverage;
	private TextView mCadenceMax;
	private TextView mStrideLength;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		TrainingActivity trainingActivity = ((TrainingActivity) getActivity());
		// Fetched once per view creation; updateStatus re-reads its getters on every call.
		trainingPerformanceData = trainingActivity.getTrainingPerformanceData();
		View rootView = inflater.inflate(
				R.layout.trainingscreen_tab_performance, container, false);
		mDistance = (TextView) rootView.findViewById(R.id.distanceValue);
		mDuration = (TextView) rootView.findViewById(R.id.durationValue);
		mCalories = (TextView) rootView.findViewById(R.id.caloriesValue);
		mVelocityAverage = (TextView) rootView
				.findViewById(R.id.velocityAverageValue);
		mVelocityMax = (TextView) rootView.findViewById(R.id.velocityMaxValue);
		mPaceAverage = (TextView) rootView.findViewById(R.id.paceAverageValue);
		mPaceMax = (TextView) rootView.findViewById(R.id.paceMaxValue);
		mHeartRateAverage = (TextView) rootView
				.findViewById(R.id.heartRateAverageValue);
		mHeartRateMax = (TextView) rootView.findViewById(R.id.heartRateMaxValue);
		mFatBurningZone = (TextView) rootView
				.findViewById(R.id.fatBurningZoneValue);
		mAerobicZone = (TextView) rootView.findViewById(R.id.aerobicZoneValue);
		mAnaerobicZone = (TextView) rootView
				.findViewById(R.id.anaerobicZoneValue);
		mCadenceAverage = (TextView) rootView
				.findViewById(R.id.cadenceAverageValue);
		mCadenceMax = (TextView) rootView.findViewById(R.id.cadenceMaxValue);
		mStrideLength = (TextView) rootView.findViewById(R.id.strideLengthValue);

		LinearLayout layoutPerformanceTable = (LinearLayout) rootView
				.findViewById(R.id.layoutPerformanceTable);
		// Taps on the table go to the activity, so the activity must implement
		// View.OnClickListener for this cast.
		layoutPerformanceTable.setOnClickListener((TrainingActivity)getActivity());
		updateStatus();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		system = RufusRegistry.getInstance().getSystem();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Within this class, only this call and onCreateView refresh the values, so switching to
		// the tab is what brings them up to date.
		if (isVisibleToUser) {
			updateStatus();
		}
	}

	public void updateStatus() {
		try {
			// Pace in decimal minutes is split into whole minutes and seconds; e.g. 5.75 min/km
			// gives 0.75 × 60 = 45 s and 5 min. Seconds are truncated, so 5.999 gives 59 and never
			// 60.
			float avgPace = trainingPerformanceData.getAvgPaceMinKm();
			int avgPaceSeconds = (int) ((avgPace - (float) Math.floor(avgPace)) * 60f);
			avgPace = (float) Math.floor(avgPace);
			float bestPace = trainingPerformanceData.getBestPaceMinKm();
			int bestPaceSeconds = (int) ((bestPace - (float) Math
					.floor(bestPace)) * 60f);
			bestPace = (float) Math.floor(bestPace);

			// Locale.getDefault() makes the decimal separator follow the device setting, e.g.
			// "3,25" instead of "3.25".
			mDistance.setText(String.format(Locale.getDefault(), "%.2f",
					trainingPerformanceData.getDistanceKm()));
			// Integer division drops partial minutes, so 125 s shows as 2.
			mDuration.setText(String.format(Locale.getDefault(), "%d",
					trainingPerformanceData.getDurationSeconds() / 60)); // Minutes
			mCalories
					.setText(String.format(Locale.getDefault(), "%d",
							trainingPerformanceData
									.getBurnedCalories(system.getActiveUser()
											.getWeightInKg())));
			mVelocityAverage.setText(String.format(Locale.getDefault(), "%.2f",
					trainingPerformanceData.getAvgVelocityKmH()));
			mVelocityMax.setText(String.format(Locale.getDefault(), "%.2f",
					trainingPerformanceData.getMaxVelocityKmH()));
			// %.0f prints the already floored minutes without decimals and %02d pads the seconds,
			// so 4 min 5 s reads "4:05".
			mPaceAverage.setText(String.format(Locale.getDefault(), "%.0f:%02d",
					avgPace, avgPaceSeconds));
			mPaceMax.setText(String.format(Locale.getDefault(), "%.0f:%02d",
					bestPace, bestPaceSeconds));
			mHeartRateAverage.setText(String.format(Locale.getDefault(), "%d",
					trainingPerformanceData.getAvgHeartRate()));
			mHeartRateMax.setText(String.format(Locale.getDefault(), "%d",
					trainingPerformanceData.getMaxHeartRate()));
			mFatBurningZone.setText(trainingPerformanceData.getFatBurningZone());
			mAerobicZone.setText(trainingPerformanceData.getAerobicZone());
			mAnaerobicZone.setText(trainingPerformanceData.getAnaerobicZone());
			mCadenceAverage.setText(String.format(Locale.getDefault(), "%d",
					trainingPerformanceData.getAvgCadence()));
			mCadenceMax.setText(String.format(Locale.getDefault(), "%d",
					trainingPerformanceData.getMaxCadence()));
			mStrideLength.setText(String.format(Locale.getDefault(), "%.2f",
					trainingPerformanceData.getAvgStrideLength()));
		} catch (NullPointerException npe) {
			// A null view, data object or system ends the update at that point, and the remaining
			// views keep their old text.
			Log.w(TAG, "TextView called before initialized.", npe);
		}
	}
}
