/*
 * Shows the active user's training plans as an icon grid and, once one is picked, a calendar-style
 * grid of its training units for every day of every week. A ViewFlipper switches between the plan
 * page and the unit page, and selectedPlan records which page applies: -1 means the plan list, and
 * any other value is an index into the user's plan list. Picking a day checks that its program
 * file exists and that the activity's service is bound, then launches TrainingProgramHandler with
 * the program path and plan details as Intent extras. Plan and unit lists come from the active
 * User and are locked while iterated.
 */
package com.alvedor.rufus.gui.tab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.environment.System.SystemPaths;
import com.alvedor.rufus.environment.TrainingPlan;
import com.alvedor.rufus.environment.TrainingUnit;
import com.alvedor.rufus.environment.User;
import com.alvedor.rufus.gui.customgraphicalelement.GridItem;
import com.alvedor.rufus.gui.customgraphicalelement.GridItemPlanWorkout;
import com.alvedor.rufus.gui.customgraphicalelement.GridViewAdapter;
import com.alvedor.rufus.gui.customgraphicalelement.GridViewPlanUnitAdapter;
import com.alvedor.rufus.gui.screen.MainActivity;
import com.alvedor.rufus.usersession.TrainingProgramHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TrainingPlansFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Log tag used by startTrainingProgram for its info and error messages.
     */
    private static final String TAG = TrainingPlansFragment.class.getSimpleName();
    private Context mContext;
    private View mRootView;

    private TextView plansPathTextViewer;
    private GridView plansGridView;
    private GridView unitsGridView;

    private ArrayList<GridItem> fileList;
    private ArrayList<GridItem> directoryList;
    private GridViewPlanUnitAdapter gridUnitsAdapter;
    private GridViewAdapter gridAdapter;

    private ArrayList<GridItem> trainingPlanList;
    private ArrayList<GridItemPlanWorkout> trainingUnitList;

    private ViewFlipper flipper;

    private User user;
    private List<TrainingPlan> trainingPlans;
    private List<TrainingUnit> trainingUnits;

    /**
     * Static bitmaps are shared by every instance of this fragment and are decoded again on each
     * onCreateView.
     */
    private static Bitmap mIcon, emptyIcon, folderIcon, rootFolderIcon, parentFolderIcon, wrIcon, gsIcon, km5Icon, km10Icon, km15Icon, hmIcon, rIcon,
                   gfIcon;

    private String rootDirectory = null;

    /**
     * Primary-goal strings that getIcon compares a plan's goal against to pick its icon.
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
     * Index into trainingPlans of the plan whose units are shown, or -1 while the plan list is
     * shown; it is a field, so it outlasts a recreated view of the same fragment instance.
     */
    private int selectedPlan = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRootView = inflater.inflate(R.layout.filebrowser_grid_screen, container, false);

        flipper = (ViewFlipper) mRootView.findViewById(R.id.trainingPlansFlipper);
        // Starts on the plan page; createUnitList flips to the unit page if a plan is still
        // selected.
        flipper.setDisplayedChild(flipper.indexOfChild(mRootView.findViewById(R.id.trainingPlansPage)));

        mContext = getActivity();
        rootDirectory = "training_programs";

        plansPathTextViewer = (TextView) mRootView.findViewById(R.id.fileBrowserPathText);
        plansGridView = (GridView) mRootView.findViewById(R.id.fileBrowserGridView);
        unitsGridView = (GridView) mRootView.findViewById(R.id.unitsBrowserGridView);

        emptyIcon = BitmapFactory.decodeResource(getResources(), R.drawable.empty_icon);
        folderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder_custom);
        rootFolderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_home_folder);
        parentFolderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back_arrow);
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
        backButton.setOnClickListener((View.OnClickListener) this);

        fileList = new ArrayList<>();
        directoryList = new ArrayList<>();
        trainingPlanList = new ArrayList<>();
        trainingUnitList = new ArrayList<>();
        plansGridView.setOnItemClickListener(this);
        unitsGridView.setOnItemClickListener(this);

        // Plans and units are taken from the active user each time the view is built, so a changed
        // user or list is picked up here.
        user = RufusRegistry.getInstance().getSystem().getActiveUser();

        trainingPlans = user.getTrainingPlans();
        trainingUnits = user.getTrainingUnits();

        // A stored index that no longer fits the current plan list falls back to -1, so the plan
        // list is shown instead of reading past its end.
        if (selectedPlan >= trainingPlans.size())
            selectedPlan = -1;
        if (selectedPlan == 0 && trainingPlans.size() == 0)
            selectedPlan = -1;
        if (selectedPlan == -1)
            createPlanList();
        else
            createUnitList(selectedPlan);

        return mRootView;
    }

    /**
     * Rebuilds the plan grid from scratch; null plans get no cell, so grid positions can differ
     * from list indices (planIndexForPosition maps them back).
     */
    private void createPlanList()
    {
        plansPathTextViewer.setText("");

        trainingPlanList.clear();
        // Holds the list's monitor during iteration, excluding any other code that locks the same
        // list object.
        synchronized (trainingPlans) {
            for (int i = 0; i < trainingPlans.size(); i++) {

                TrainingPlan plan = trainingPlans.get(i);

                if (plan != null) {
                    trainingPlanList.add(new GridItem(getIcon(plan.getPrimaryGoal()), plan.getName(), ""));
                }
            }
        }
        gridAdapter = new GridViewAdapter(mContext, R.layout.filebrowser_grid_item, trainingPlanList);
        plansGridView.setAdapter(gridAdapter);
    }

    /**
     * Maps a goal string to its icon by exact, case-sensitive match, e.g. "10KM" gives km10Icon
     * and "10km" or any unknown goal gives folderIcon.
     */
    private Bitmap getIcon(String primaryGoal) {
        return ((primaryGoal.equals(WR_KEY) ? wrIcon : (primaryGoal.equals(GS_KEY) ? gsIcon :
                                       (primaryGoal.equals(KM5_KEY) ? km5Icon : (primaryGoal.equals(KM10_KEY) ? km10Icon :
                                       (primaryGoal.equals(KM15_KEY) ? km15Icon : (primaryGoal.equals(HM_KEY) ? hmIcon :
                                       (primaryGoal.equals(M_KEY) ? mIcon : (primaryGoal.equals(R_KEY) ? rIcon :
                                       (primaryGoal.equals(GF_KEY) ? gfIcon : folderIcon
                                        ))))))))));
    }

    /**
     * Builds one cell per day for the plan's whole duration, e.g. a plan of 4 weeks yields 28
     * cells in order week 1 Monday to week 4 Sunday.
     */
    private void createUnitList(int plan)
    {
        flipper.setDisplayedChild(flipper.indexOfChild(mRootView.findViewById(R.id.trainingUnitsPlansPage)));

        TrainingPlan trainingPlan = trainingPlans.get(plan);
        trainingUnitList.clear(); // create empty list with unit assignments for each day for the plan's duration
        ArrayList<TrainingUnit> units = new ArrayList<>();
        // Units are filtered to this plan once, so the day loops below only scan this plan's
        // units.
        units = getAllTrainingUnits(trainingPlan.getId()); // all units with that plan id
        for (int week = 1; week <= trainingPlan.getDurationInWeeks(); week++) {
            for (int day = 1; day <= 7; day++) {

                TrainingUnit unit = null;
                // search for unit that has identical week and day number
                for (int i = 0; i < units.size(); i++) {
                    TrainingUnit currentUnit = units.get(i);
                    if (currentUnit != null)
                        if (currentUnit.getWeekNumber() == week && currentUnit.getWeekDayNumber() == day) {
                            unit = currentUnit;
                            break;
                        }
                }

                if (unit != null) {
                    // The cell keeps the unit's step so that onItemClick can find the unit again
                    // through getTrainingUnit.
                    trainingUnitList.add(new GridItemPlanWorkout(getIcon(trainingPlan.getPrimaryGoal()), unit.getName(), parseWeek(week, day), parseDayNumber(day), unit.getStep(), unit.getPlanId(), false, ""));
                } else {
                    // Days without a unit get an empty icon with step -1 and plan id -1; clicking
                    // one leads getTrainingUnit to search for step -1, which normally finds
                    // nothing, so no program starts.
                    trainingUnitList.add(new GridItemPlanWorkout(emptyIcon, "", parseWeek(week, day), parseDayNumber(day), -1, -1, false, ""));
                }
            }
        }
        gridUnitsAdapter = new GridViewPlanUnitAdapter(mContext, R.layout.filebrowser_grid_workout_item, trainingUnitList);
        unitsGridView.setAdapter(gridUnitsAdapter);

    }

    /**
     * Labels only the Monday cell of each week, e.g. week 3 day 1 gives the week text followed by
     * " 3", while week 3 day 2 gives "".
     */
    private String parseWeek(int weekNo, int dayNo) {

        return (dayNo == 1 ? (getString(R.string.trainingsPlanWeekText) + " " + weekNo) : "");
    }

    /**
     * Day 1 is Monday through day 7 Sunday; any other number gives an empty label.
     */
    private String parseDayNumber(int dayNo) {

        String dayString;

        switch (dayNo) {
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
            default:
                dayString = "";
                break;
        }

        return dayString;
    }

    @Override
    public void onClick(View view) {
        // Only the back button is registered with this listener, which returns to the plan page
        // and rebuilds its grid.
        switch (view.getId()) {

            case R.id.trainingPlansBackButton:
                selectedPlan = -1;
                flipper.setDisplayedChild(flipper.indexOfChild(mRootView.findViewById(R.id.trainingPlansPage)));
                createPlanList();
                break;
        }
    }

    // get unit from step and planId
    private TrainingUnit getTrainingUnit(int planId, int step) {

        // Returns the first unit of the user's list matching both plan id and step, or null when
        // none matches.
        TrainingUnit unit = null;

        synchronized (trainingUnits) {
            for (int i = 0; i < trainingUnits.size(); i++) {
                if (trainingUnits.get(i).getPlanId() == planId && trainingUnits.get(i).getStep() == step) {
                    unit = trainingUnits.get(i);
                    return unit;
                }
            }
        }

        return null;
    }

    // get all units that belong to planId
    private ArrayList<TrainingUnit> getAllTrainingUnits(int planId) {

        ArrayList<TrainingUnit> units = new ArrayList<>();
        synchronized (trainingUnits) {
            for (int i = 0; i < trainingUnits.size(); i++) {
                if (trainingUnits.get(i).getPlanId() == planId) {
                    units.add(trainingUnits.get(i));
                }
            }
        }
        return units;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // On the plan page a click selects a plan; on the unit page a click tries to start the
        // clicked day's program.
        if (selectedPlan == -1) {
            // The grid position is mapped to its index in trainingPlans, skipping null entries, and
            // that index is later passed on as the "planId" extra.
            selectedPlan = planIndexForPosition(position);
            createUnitList(selectedPlan);

        } else {
            // The step comes from the clicked cell itself, set by createUnitList.
            GridItemPlanWorkout slectedItem = (GridItemPlanWorkout) parent.getAdapter().getItem(position);
            if (canStartTrainingProgram(selectedPlan, slectedItem.getStep())) {
                startTrainingProgram(selectedPlan, slectedItem.getStep());
            }
        }
    }

    // maps a plan grid position to its index in trainingPlans, counting only non-null entries
    private int planIndexForPosition(int position) {
        // Counts down position only for non-null plans; e.g. for [A, null, B] position 1 skips A
        // (position becomes 0), skips null without counting, and returns 2 for B. A position past
        // the last non-null plan gives -1.
        synchronized (trainingPlans) {
            for (int i = 0; i < trainingPlans.size(); i++) {
                if (trainingPlans.get(i) != null && position-- == 0)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Returns true only when the day has a unit, its program file exists under the user's
     * training-programs path, and the service is bound; every refusal except an empty day shows a
     * dialog.
     */
    private Boolean canStartTrainingProgram(final int plan, final int step) {
        boolean canStart = true;
        TrainingPlan trainingPlan = trainingPlans.get(plan);
        TrainingUnit unit = getTrainingUnit(trainingPlan.getId(), step);

        if (unit != null) {
            // The file is located from the user's programs path plus the unit's program name,
            // whereas startTrainingProgram uses the unit's own program file.
            File file = new File(SystemPaths.getUserTrainingProgramsPath(user) + "/" + unit.getProgramName());
            if (!file.exists()) {
                new AlertDialog.Builder(mContext)
                        .setTitle(file.getName() + " " + getString(R.string.programControlSelectionWrongFileAlertText))
                        .setPositiveButton("OK", null).show();

                return false;

            } else if (!((MainActivity) getActivity()).isServiceBound()) {
                new AlertDialog.Builder(mContext)
                        .setTitle(getString(R.string.pulseControlTextDialog))
                        .setMessage(getString(R.string.extraTextDialog))
                        .setPositiveButton(getString(R.string.ignoreTextDialog),
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Ignoring the warning starts the program directly, bypassing
                                // these checks.
                                startTrainingProgram(plan, step);
                            }
                        })
                        .setNeutralButton( getString(R.string.configureTextDialog), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((MainActivity) getActivity()).triggerBioSensorServiceStartup(new MainActivity.ServiceStartupResultListener() {
                                            @Override
                                            public void onServiceStartupResult(int result) {
                                            }
                                        });
                                    }
                        })
                        .setNegativeButton(getString(R.string.cancelTextDialog), new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                return false;
            }

        } else {
            // no valid unit on this day
            canStart = false;
        }

        return canStart;
    }

    /**
     * Looks the unit up again by plan id and step, and logs and returns without starting when the
     * unit or its program file is missing.
     */
    private void startTrainingProgram(int plan, int step) {
        TrainingPlan trainingPlan = trainingPlans.get(plan);
        TrainingUnit trainingUnit = getTrainingUnit(trainingPlan.getId(), step);
        if (trainingUnit == null) {
            Log.e(TAG, "Unable to start training program: did not find unit for plan " + plan + " step " + step);
            return;
        } else {
            File programFile = trainingUnit.getProgramFile();
            if (programFile != null && programFile.exists() ) {
                Log.i(TAG, "startTrainingProgram with plan " + plan + " and step " + step + " and userWorkoutId " + trainingUnit.getId());
                // TrainingProgramHandler is started as an activity with the absolute program path,
                // the plan's index in trainingPlans, the step and the unit's id as extras.
                Intent myIntent = new Intent(mContext, TrainingProgramHandler.class);
                myIntent.putExtra("trainingProgramFileName", programFile.getAbsolutePath());
                myIntent.putExtra("planId", plan);
                myIntent.putExtra("planStep", step);
                myIntent.putExtra("userWorkoutId", trainingUnit.getId());
                startActivity(myIntent);
            } else {
                Log.e(TAG, "Unable to start training program: no file");
                return;
            }
        }
    }

    /**
     * Orders grid items by file name without regard to case.
     */
    public class GridItemNameComparator implements Comparator<GridItem> {

        public int compare(GridItem item1, GridItem item2) {

            return item1.getFileName().compareToIgnoreCase(item2.getFileName());
        }
    }


}
