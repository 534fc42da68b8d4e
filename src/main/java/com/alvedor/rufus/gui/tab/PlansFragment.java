/*
 * Shows the user's training plans as an icon grid and, once one is picked, a grid of its workouts
 * laid out by week and weekday, from which a workout can be launched. onCreateView reads plans and
 * units as JSON from the user's shared preferences and keeps only plans with status 1, with
 * subscription plans also needing the subscription flag set. The shared field selectedPlan decides
 * which grid is live: -1 means the plan grid, any other value is an index into trainingPlans whose
 * units are shown, and onItemClick and the back button move between the two by changing it.
 * Launching a workout goes through canStartTrainingProgram, which checks the unit, its program
 * file and the sensor service, before startTrainingProgram sends an intent to
 * TrainingProgramHandler.
 */
package com.alvedor.rufus.gui.tab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alvedor.rufus.R;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.environment.ConfigurationParameters;
import com.alvedor.rufus.gui.customgraphicalelement.GridItem;
import com.alvedor.rufus.gui.customgraphicalelement.GridItemPlanWorkout;
import com.alvedor.rufus.gui.customgraphicalelement.GridViewAdapter;
import com.alvedor.rufus.gui.customgraphicalelement.GridViewPlanUnitAdapter;
import com.alvedor.rufus.gui.screen.MainActivity;
import com.alvedor.rufus.server.jsonutilobject.TrainingPlan;
import com.alvedor.rufus.server.jsonutilobject.TrainingUnit;
import com.alvedor.rufus.usersession.TrainingProgramHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One instance listens to item clicks on both grids and to the back button; onItemClick tells the
 * grids apart only by selectedPlan, not by which view was clicked.
 */
public class PlansFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = PlansFragment.class.getSimpleName();
    /**
     * getIcon compares a plan's primaryGoal against these keys with an exact, case-sensitive
     * equals; "5km" would not match KM5_KEY.
     */
    public static String WR_KEY = "RW";
    public static String GS_KEY = "GS";
    public static String KM5_KEY = "5KM";
    public static String KM10_KEY = "10KM";
    public static String KM15_KEY = "15KM";
    public static String HM_KEY = "HM";
    public static String M_KEY = "M";
    public static String R_KEY = "R";
    public static String GF_KEY = "GF";
    /**
     * Static, so every instance of the fragment shares them; onCreateView decodes them again each
     * time it runs.
     */
    private static Bitmap emptyIcon, folderIcon, rootFolderIcon, parentFolderIcon, wrIcon, gsIcon, km5Icon, km10Icon,
            km15Icon, hmIcon, mIcon, rIcon, gfIcon;
    private View mRootView;
    private ViewFlipper flipper;
    private GridView plansGridView, unitsGridView;
    /**
     * trainingPlanList backs the plan grid and is rebuilt by createPlanList with one item per
     * plan, in the order of trainingPlans.
     */
    private ArrayList<GridItem> trainingPlanList, fileList, directoryList;
    private ArrayList<GridItemPlanWorkout> trainingUnitList;
    private ArrayList<GridItem> completeList;
    private TextView plansPathTextViewer;
    private GridViewAdapter gridAdapter;
    private GridViewPlanUnitAdapter gridUnitsAdapter;
    private Context mContext;
    private String rootDirectory = null;
    /**
     * Being an instance field, it keeps its value when onCreateView runs again on the same
     * instance, which is why onCreateView checks it against the freshly loaded plan count.
     */
    private int selectedPlan = -1;
    private ArrayList<TrainingPlan> trainingPlans;
    /**
     * Units of every plan together; each is found by its planId and step in getTrainingUnit and
     * getAllTrainingUnits.
     */
    private TrainingUnit[] trainingUnits;

    /**
     * Called to create the fragment's view hierarchy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRootView = inflater.inflate(R.layout.filebrowser_grid_screen, container, false);

        flipper = (ViewFlipper) mRootView.findViewById(R.id.trainingPlansFlipper);
        // Always start on the plans page; createUnitList flips to the units page later if a plan
        // is still selected.
        flipper.setDisplayedChild(flipper.indexOfChild(mRootView.findViewById(R.id.trainingPlansPage)));

        // Init context, root directory path, path text viewer and grids
        mContext = getActivity();
        rootDirectory = ConfigurationParameters.trainingProgramsDirectory;
        plansPathTextViewer = (TextView) mRootView.findViewById(R.id.fileBrowserPathText);
        plansGridView = (GridView) mRootView.findViewById(R.id.fileBrowserGridView);
        unitsGridView = (GridView) mRootView.findViewById(R.id.unitsBrowserGridView);

        // Initialize some bitmap for future usage
        emptyIcon = BitmapFactory.decodeResource(getResources(), R.drawable.empty_icon);
        folderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder_custom);
        rootFolderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_home_folder);
        parentFolderIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_back_arrow);
        wrIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_program_wr);
        gsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_program_gs);
        km5Icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_program_5km);
        km10Icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_program_10km);
        km15Icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_program_15km);
        hmIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_program_hm);
        mIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_program_m);
        rIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_program_r);
        gfIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_program_gf);

        LinearLayout backButton = (LinearLayout) mRootView.findViewById(R.id.trainingPlansBackButton);
        backButton.setOnClickListener(this);

        // load training plans and units stored as json in the user's shared preferences
        SharedPreferences pref = ConfigurationParameters.getSharedPreferencesForUser(ConfigurationParameters.userId,
                getActivity());
        // Both keys default to "[]" so a user with nothing stored parses to empty arrays instead
        // of failing.
        String jsonPlans = pref.getString("trainingplans", "[]");
        String jsonUnits = pref.getString("trainingunits", "[]");
        trainingPlans = new ArrayList<TrainingPlan>();
        // Set before parsing so the fields are never null, even if the JSON throws before the
        // units array is allocated.
        trainingUnits = new TrainingUnit[0];
        try {
            JSONArray jarray = new JSONArray(jsonPlans);
            for (int i = 0; i < jarray.length(); i++) {
                TrainingPlan plan = new TrainingPlan(jarray.getJSONObject(i));
                // A plan with status 1 and isSubscriptionPlan true is kept only when
                // subscribedToTrainingPlan is 1; with the flag at 0 it is dropped, while a status
                // 1 non-subscription plan is always kept.
                if (plan.status == 1) {
                    if (plan.isSubscriptionPlan) {
                        if (ConfigurationParameters.subscribedToTrainingPlan == 1)
                            trainingPlans.add(plan);
                    } else {
                        trainingPlans.add(plan);
                    }

                }
            }
            JSONArray jarray1 = new JSONArray(jsonUnits);
            // Sized from the JSON array so each stored unit gets exactly one slot.
            trainingUnits = new TrainingUnit[jarray1.length()];
            for (int i = 0; i < jarray1.length(); i++) {
                trainingUnits[i] = new TrainingUnit(jarray1.getJSONObject(i));
            }

        } catch (JSONException e) {
            // A parse error is only logged; the grids then show whatever was read before the
            // failure.
            Log.d(TAG, "Error parsing json training plans. " + e.toString());
        }

        // Init list
        fileList = new ArrayList<GridItem>();
        directoryList = new ArrayList<GridItem>();
        trainingPlanList = new ArrayList<GridItem>();
        trainingUnitList = new ArrayList<GridItemPlanWorkout>();

        // reset selected training plan if it no longer exists
        if (selectedPlan >= trainingPlans.size())
            selectedPlan = -1;
        if (selectedPlan == 0 && trainingPlans.size() == 0)
            selectedPlan = -1;

        // Set grid view adapter
        if (selectedPlan == -1) {
            // create grid that show the different training plans
            createPlanList();
        } else {
            // create grid for the units of a given training plan
            createUnitList(selectedPlan);
        }

        // Register click listeners for both grids
        plansGridView.setOnItemClickListener(this);
        unitsGridView.setOnItemClickListener(this);

        return mRootView;
    }

    // show list of training plans
    private void createPlanList() {

        // Set root to path text viewer
        plansPathTextViewer.setText("");
        // The list object is reused across calls, so it is emptied before refilling and a new
        // adapter is attached each time.
        trainingPlanList.clear();
        for (int i = 0; i < trainingPlans.size(); i++) {
            TrainingPlan plan = trainingPlans.get(i);
            if (plan != null)
                trainingPlanList.add(new GridItem(getIcon(plan.primaryGoal), plan.name, ""));
        }

        gridAdapter = new GridViewAdapter(mContext, R.layout.filebrowser_grid_item, trainingPlanList);
        plansGridView.setAdapter(gridAdapter);
    }

    /**
     * Unknown goals fall through every comparison and get folderIcon, so a plan with an
     * unrecognised goal still gets a picture.
     */
    private Bitmap getIcon(String primaryGoal) {

        Bitmap bmp = (primaryGoal.equals(WR_KEY)) ? wrIcon
                : (primaryGoal.equals(GS_KEY)) ? gsIcon
                : (primaryGoal.equals(KM5_KEY)) ? km5Icon
                : (primaryGoal.equals(KM10_KEY)) ? km10Icon
                : (primaryGoal.equals(KM15_KEY)) ? km15Icon
                : (primaryGoal.equals(HM_KEY)) ? hmIcon
                : (primaryGoal.equals(M_KEY)) ? mIcon
                : (primaryGoal.equals(R_KEY)) ? rIcon
                : (primaryGoal.equals(GF_KEY)) ? gfIcon
                : folderIcon;

        return bmp;
    }

    // show weekly trainings plan
    private void createUnitList(int plan) {
        flipper.setDisplayedChild(flipper.indexOfChild(mRootView.findViewById(R.id.trainingUnitsPlansPage)));

        TrainingPlan trainingPlan = trainingPlans.get(plan);
        trainingUnitList.clear();
        ArrayList<TrainingUnit> weeks = new ArrayList<TrainingUnit>();
        ArrayList<TrainingUnit> units = getAllTrainingUnits(trainingPlan.id);
        for (int i = 1; i <= trainingPlan.durationInWeeks; i++) {
            for (int j = 1; j <= 7; j++) {
                TrainingUnit unit = null;
                // Linear scan where the first match wins, so a second unit on the same week and
                // day is never shown.
                for (int k = 0; k < units.size(); k++) {
                    TrainingUnit currentUnit = units.get(k);
                    if (currentUnit != null && currentUnit.weekNumber == i && currentUnit.weekDayNumber == j) {
                        unit = currentUnit;
                        break;
                    }
                }
                if (unit != null) {
                    // The unit's step is stored on the cell because onItemClick later uses it,
                    // together with selectedPlan, to find the unit again.
                    trainingUnitList.add(new GridItemPlanWorkout(getIcon(trainingPlan.primaryGoal), unit.name, parseWeek(i, j), parseDayNumber(j), unit.step, unit.planId, false, ""));
                } else {
                    // Placeholders carry step -1, so clicking one leads getTrainingUnit to look
                    // for step -1, which normally finds nothing, and canStartTrainingProgram then
                    // returns false without any dialog.
                    trainingUnitList.add(new GridItemPlanWorkout(emptyIcon, "", parseWeek(i, j), parseDayNumber(j), -1, -1, false, ""));
                }
            }
        }

        gridUnitsAdapter = new GridViewPlanUnitAdapter(mContext, R.layout.filebrowser_grid_workout_item, trainingUnitList);
        unitsGridView.setAdapter(gridUnitsAdapter);

    }

    /**
     * Only day 1 gets the week label, so it appears once at the start of each seven-cell row; for
     * example (3, 1) gives the week text followed by " 3" and (3, 2) gives "".
     */
    private String parseWeek(int weekNumber, int j) {
        if (j == 1) {
            return getString(R.string.trainingsPlanWeekText) + " " + weekNumber;
        } else {
            return "";
        }
    }

    /**
     * Maps 1 to Monday through 7 to Sunday using string resources; any other number yields an
     * empty string.
     */
    private String parseDayNumber(int day) {

        String dayString = "";

        switch (day) {
            case 1:
                dayString = getString(R.string.trainingsPlanMondayText);
                break;
            case 2:
                dayString = getString(R.string.trainingsPlanTuesdayText);
                break;
            case 3:
                dayString = getString(R.string.trainingsPlanWednesdayText);
                break;
            case 4:
                dayString = getString(R.string.trainingsPlanThursdayText);
                break;
            case 5:
                dayString = getString(R.string.trainingsPlanFridayText);
                break;
            case 6:
                dayString = getString(R.string.trainingsPlanSaturdayText);
                break;
            case 7:
                dayString = getString(R.string.trainingsPlanSundayText);
                break;
        }
        return dayString;
    }

    /**
     * Handles clicks on the back button, returning to the list of training plans.
     */
    @Override
    public void onClick(View view) {

        // Only the back button registers this listener in the code shown, so other ids fall to the
        // no-op default.
        switch (view.getId()) {

            case R.id.trainingPlansBackButton:
                // Resetting to -1 makes the next grid click count as choosing a plan again.
                selectedPlan = -1;
                flipper.setDisplayedChild(flipper.indexOfChild(mRootView.findViewById(R.id.trainingPlansPage)));
                createPlanList();
                break;

            default:
                break;
        }
    }

    // comparator used to compare and order the grid items
    public class GridItemNameComparator implements Comparator<GridItem> {
        @Override
        public int compare(GridItem left, GridItem right) {
            // Case-insensitive, so names differing only in letter case compare as equal (0), and
            // their relative order is left to the sort that uses this comparator.
            return left.getFileName().compareToIgnoreCase(right.getFileName());
        }
    }

    /**
     * Returns the first unit whose planId and step both match, or null when none does; callers
     * treat null as not startable.
     */
    private TrainingUnit getTrainingUnit(int planId, int step) {
        for (int i = 0; i < trainingUnits.length; i++) {
            if (trainingUnits[i].planId == planId && trainingUnits[i].step == step)
                return trainingUnits[i];
        }
        return null;
    }

    /**
     * Keeps the units in their stored order; createUnitList relies on this only for the
     * first-match rule on duplicates.
     */
    private ArrayList<TrainingUnit> getAllTrainingUnits(int planId) {
        ArrayList<TrainingUnit> units = new ArrayList<TrainingUnit>();
        for (int i = 0; i < trainingUnits.length; i++) {
            if (trainingUnits[i].planId == planId)
                units.add(trainingUnits[i]);
        }
        return units;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Position indexes trainingPlans directly because createPlanList adds one grid item per
        // plan in the same order.
        if (selectedPlan == -1) {
            selectedPlan = position;
            createUnitList(selectedPlan);
        } else {
            // In unit mode the adapter holds GridItemPlanWorkout cells, so the cast matches what
            // createUnitList built.
            GridItemPlanWorkout slectedItem = (GridItemPlanWorkout) parent.getAdapter().getItem(position);
            if (canStartTrainingProgram(selectedPlan, slectedItem.getStep())) {
                startTrainingProgram(selectedPlan, slectedItem.getStep());
            }
        }
    }

    /**
     * Returns false when no unit matches, when its program file is missing (after an alert) or
     * when the sensor service is unbound (after a choice dialog); in the last case the workout can
     * still start from the dialog's ignore button.
     */
    private Boolean canStartTrainingProgram(final int plan, final int step) {
        TrainingPlan trainingPlan = trainingPlans.get(plan);
        TrainingUnit unit = getTrainingUnit(trainingPlan.id, step);

        if (unit == null)
            return false;

        // Built the same way as the file name startTrainingProgram passes on, so this existence
        // check tests the file that will actually be opened.
        String fileName = ConfigurationParameters.trainingProgramsDirectory + "/" + unit.getProgramName();
        File trainingProgramFile = new File(fileName);

        // Check if training plan file exists
        if (!trainingProgramFile.exists()) {
            new AlertDialog.Builder(mContext)
                    .setTitle(trainingProgramFile.getName() + " " + getString(R.string.programControlSelectionWrongFileAlertText))
                    .setPositiveButton("OK", null).show();
            return false;
        }

        MainActivity mainActivity = (MainActivity) getActivity();
        // The cast assumes the hosting activity is MainActivity; the dialog below is shown only
        // when its sensor service is not bound.
        if (!mainActivity.isBioSensorServiceBound()) {
            AlertDialog.Builder alertDialogBuilder
                    = new AlertDialog.Builder(mContext)
                    .setTitle(getString(R.string.pulseControlTextDialog))
                    .setMessage(getString(R.string.extraTextDialog))
                    .setPositiveButton(getString(R.string.ignoreTextDialog),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The unit and file checks have already passed by the time
                                    // this dialog appears, so ignoring only skips the sensor
                                    // requirement.
                                    startTrainingProgram(plan, step);
                                }
                            })
                    .setNeutralButton(getString(R.string.configureTextDialog), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity am = (MainActivity) getActivity();
                            // The startup result is not acted on, so after configuring the service
                            // the user has to tap the workout again to launch it.
                            am.triggerBioSensorServiceStartup(new MainActivity.ServiceStartupResultListener() {
                                @Override
                                public void onServiceStartupResult(int result) {
                                }
                            });
                        }
                    })
                    .setNegativeButton(getString(R.string.cancelTextDialog), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            AlertDialog dialog = alertDialogBuilder.show();

            return false;
        }
        return true;

    }


    /**
     * Callers must first have confirmed through canStartTrainingProgram, or the ignore button it
     * offers, that a unit exists for this plan index and step; with no match trainingUnit is null
     * and reading its id fails.
     */
    private void startTrainingProgram(int plan, int step) {
        TrainingPlan trainingPlan = trainingPlans.get(plan);
        TrainingUnit trainingUnit = getTrainingUnit(trainingPlan.id, step);
        Log.i(TAG, "startTrainingProgram with plan " + plan + " and step " + step + " and userWorkoutId " + trainingUnit.id);

        Intent myIntent = new Intent(mContext, TrainingProgramHandler.class);
        // Looks the unit up a second time; it yields the same unit as trainingUnit since the
        // arrays have not changed in between.
        myIntent.putExtra("trainingProgramFileName", ConfigurationParameters.trainingProgramsDirectory + "/" + getTrainingUnit(trainingPlan.id, step).getProgramName());
        // The planId extra carries the position in trainingPlans, not TrainingPlan.id;
        // userWorkoutId carries the unit's own id.
        myIntent.putExtra("planId", plan);
        myIntent.putExtra("planStep", step);
        myIntent.putExtra("userWorkoutId", trainingUnit.id);

        startActivity(myIntent);
    }

}
