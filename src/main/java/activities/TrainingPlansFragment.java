/*
 * Lists the user's training plans as a grid of icons and, once a plan is picked, a week-by-day
 * grid of its workout slots, then starts a chosen workout through TrainingProgramHandler. A
 * ViewFlipper switches between the plans page and the units page. selectedPlan is -1 on the plans
 * page and otherwise an index into plans. Plans and scheduled workouts come from the current user
 * profile in RufusRegistry and are read again each time the plans page is rebuilt. While resumed,
 * the fragment is registered with MainActivity so that refresh() runs after a sync.
 */
package activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.alvedor.rufus.R;
import com.alvedor.rufus.gui.screen.MainActivity;
import com.alvedor.rufus.usersession.TrainingProgramHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.download.FileLogger;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.settings.ScheduledWorkout;
import app.settings.TrainingPlan;
import app.settings.UserProfile;
import app.ui2.FileEntry;
import app.ui2.GridAdapter;
import app.ui2.PlanAdapter;
import app.ui2.PlanItem;

public class TrainingPlansFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, Refreshable {

    private static final String TAG = TrainingPlansFragment.class.getSimpleName();

    private View rootView;
    private ViewFlipper flipper;
    private TextView pathText;
    private GridView planGrid;
    private GridView unitsGrid;
    private Context context;

    /**
     * Static icons shared by every instance; onCreateView decodes them again each time a view is
     * created.
     */
    private static Bitmap emptyIcon;
    private static Bitmap folderIcon;

    /**
     * Codes compared by bitmapForProgram with a plan's primary goal to pick its icon.
     */
    public static String PROGRAM_CODE_RW = "RW";
    public static String PROGRAM_CODE_GS = "GS";
    public static String PROGRAM_CODE_5KM = "5KM";
    public static String PROGRAM_CODE_10KM = "10KM";
    public static String PROGRAM_CODE_15KM = "15KM";
    public static String PROGRAM_CODE_HM = "HM";
    public static String PROGRAM_CODE_M = "M";
    public static String PROGRAM_CODE_R = "R";
    public static String PROGRAM_CODE_GF = "GF";

    private static Bitmap rwIcon;
    private static Bitmap gsIcon;
    private static Bitmap km5Icon;
    private static Bitmap km10Icon;
    private static Bitmap km15Icon;
    private static Bitmap hmIcon;
    private static Bitmap mIcon;
    private static Bitmap rIcon;
    private static Bitmap gfIcon;

    /**
     * Backing lists for the two grids; they are cleared and refilled, and a new adapter is set
     * each time.
     */
    private ArrayList<FileEntry> folderItems;
    private ArrayList<PlanItem> workoutItems;
    private GridAdapter fileAdapter;
    private PlanAdapter unitAdapter;
    /**
     * Lists taken from the user profile; the loops in this class lock on the list object while
     * reading it.
     */
    private List<TrainingPlan> plans;
    private List<ScheduledWorkout> units;
    private UserProfile userProfile;

    /**
     * Survives view re-creation, so a new view reopens the units page of the plan chosen before.
     */
    private int selectedPlan = -1;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = inflater.inflate(R.layout.filebrowser_grid_screen, container, false);

        flipper = rootView.findViewById(R.id.trainingPlansFlipper);
        // Always starts on the plans page; showUnits flips to the units page if a plan is still
        // selected.
        flipper.setDisplayedChild(flipper.indexOfChild(rootView.findViewById(R.id.trainingPlansPage)));
        context = getActivity();
        pathText = rootView.findViewById(R.id.fileBrowserPathText);
        planGrid = rootView.findViewById(R.id.fileBrowserGridView);
        unitsGrid = rootView.findViewById(R.id.unitsBrowserGridView);

        // These icons feed bitmapForProgram and the empty slots in showUnits.
        emptyIcon = BitmapFactory.decodeResource(getResources(),R.drawable.empty_icon);
        folderIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_folder_custom);
        BitmapFactory.decodeResource(getResources(),R.drawable.ic_home_folder);
        BitmapFactory.decodeResource(getResources(),R.drawable.ic_back_arrow);
        rwIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_program_wr);
        gsIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_program_gs);
        km5Icon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_program_5km);
        km10Icon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_program_10km);
        km15Icon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_program_15km);
        hmIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_program_hm);
        mIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_program_m);
        rIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_program_r);
        gfIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_program_gf);


        ((LinearLayout) rootView.findViewById(R.id.trainingPlansBackButton)).setOnClickListener(this);

        ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
        ArrayList<String> paths = new ArrayList<String>();

        folderItems = new ArrayList<FileEntry>();
        workoutItems = new ArrayList<PlanItem>();

        planGrid.setOnItemClickListener(this);
        unitsGrid.setOnItemClickListener(this);


        RufusRegistry registry = RufusRegistry.getInstance();
        DeviceConnection session = registry.getConnection();
        userProfile = session.getUser();
        plans = userProfile.getGoals();
        units = userProfile.getScheduledWorkouts();

        // A sync can shrink the plan list, leaving the old selection out of range; it then falls
        // back to the plans page.
        if (selectedPlan >= plans.size()) {
            selectedPlan = -1;
        }

        if (selectedPlan == 0 && plans.size() == 0) {
            selectedPlan = -1;
        }

        if (selectedPlan == -1) {
            refreshFileBrowser();
        } else {
            // The selected item / plan is still in range
            showUnits(selectedPlan);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) requireActivity()).addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) requireActivity()).removeListener(this);
    }

    /**
     * Called by MainActivity when the user's data has synced: the plan page shows the synced plans.
     */
    @Override
    public void refresh() {
        if (selectedPlan == -1) {
            refreshFileBrowser();
        }
    }


    /**
     * Returns true only when the unit is found, its file exists under the programs directory and a
     * bio sensor is bound; the caller then starts the workout itself. If the unit is missing it
     * returns false without a dialog. If the file is missing it shows an OK alert. With no sensor,
     * Ignore starts the workout, Configure starts the sensor with an empty callback, so nothing
     * starts after it connects, and Cancel does nothing.
     */
    private Boolean showStartDialog(final int planIndex, final int planStep) {

        ScheduledWorkout unit = findUnit(plans.get(planIndex).getTrainingPlanId(), planStep);
        if (unit == null) {
            return false;
        }

        final File file = new File(DeviceConnection.StoragePaths.trainingProgramsDir(userProfile) + "/" + unit.getFileName());

        AlertDialog.Builder dialog;
        if (!file.exists()) {
            dialog = new AlertDialog.Builder(context)
                .setTitle(file.getName() + " " + getString(R.string.programControlSelectionWrongFileAlertText)
                ).setPositiveButton("OK", null);
        } else if(((MainActivity) getActivity()).isBioSensorBound()) {
            return true;
        } else {
            dialog = new AlertDialog.Builder(context)
                .setTitle(getString(R.string.pulseControlTextDialog))
                .setMessage(getString(R.string.extraTextDialog))
                .setPositiveButton(getString(R.string.ignoreTextDialog), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startTrainingProgram(planIndex, planStep);
                    }
                })
                .setNeutralButton(getString(R.string.configureTextDialog), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) getActivity()).startBioSensor(new MainActivity.ConnectionCallback() {
                            @Override
                            public void onConnected(int status) {

                            }
                        });
                    }
                })
                .setNegativeButton(getString(R.string.cancelTextDialog), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        }
        dialog.show();

        return false;
    }


    /**
     * On the plans page the tile position is turned into a plan index. On the units page the
     * item's count is the unit's sequential number; empty slots carry -1, so findUnit finds
     * nothing unless a unit is numbered -1.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View root, int position,
                            long id) {
        if (selectedPlan == -1) {
            selectedPlan = planIndexForPosition(position);
            showUnits(selectedPlan);
        } else {
            PlanItem item = (PlanItem) parent.getAdapter().getItem(position);
            if (showStartDialog(selectedPlan, item.getCount())) {
                startTrainingProgram(selectedPlan, item.getCount());
            }
        }
    }

    /**
     * Maps a tile position on the plan page to its index in plans, skipping null plans as
     * refreshFileBrowser does.
     */
    private int planIndexForPosition(int position) {
        // Plans [A, null, B] with position 1: A is non-null and position drops from 1 to 0; the
        // null is skipped without a decrement; B matches 0 and index 2 is returned.
        synchronized (plans) {
            for (int i = 0; i < plans.size(); i++) {
                if (plans.get(i) != null && position-- == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Rebuilds the plan tiles from fresh profile lists; null plans get no tile, which is why tile
     * positions go through planIndexForPosition.
     */
    private void refreshFileBrowser() {
        pathText.setText("");
        folderItems.clear();
        // A sync replaces the user's lists, so they are read again here.
        plans = userProfile.getGoals();
        units = userProfile.getScheduledWorkouts();

        synchronized (plans) {
            for (int i = 0; i < plans.size(); i++) {
                TrainingPlan plan = plans.get(i);
                if (plan != null) {

                    folderItems.add(new FileEntry(bitmapForProgram(plan.getPrimaryGoal()), plan.getName(), ""));
                }
            }
        }

        fileAdapter = new GridAdapter(context, R.layout.filebrowser_grid_item, folderItems);
        planGrid.setAdapter(fileAdapter);
    }

    /**
     * Builds plan.getDuration() weeks of 7 slots, Monday to Sunday. For a 2-week plan that is 14
     * tiles, each holding the matching unit or an empty placeholder.
     */
    private void showUnits(int planIndex) {
        flipper.setDisplayedChild(flipper.indexOfChild(rootView.findViewById(R.id.trainingUnitsPlansPage)));
        TrainingPlan plan = plans.get(planIndex);

        workoutItems.clear();
        ArrayList<ScheduledWorkout> units;
        units = new ArrayList<ScheduledWorkout>();

        ArrayList<ScheduledWorkout> allUnits = filterUnitsByPlan(plan.getTrainingPlanId());

        for (int w = 1; w <= plan.getDuration(); w++) {
            for (int d = 1; d <= 7; d++) {
                ScheduledWorkout unit = null;
                // A match breaks out with unit set; otherwise unit is reset to null at the end of
                // each pass, so it is null after the loop when no unit has this week and day. If
                // several units share a day, the first one in the list wins.
                for (int u = 0; u < allUnits.size(); u++) {
                    unit = allUnits.get(u);
                    if (unit != null) {
                        if (unit.getWeek() == w && unit.getDay() == d)
                            break;
                    }
                    unit = null;
                }
                if (unit != null) {
                    // The week label appears only on Monday, and the sequential number stored here
                    // is what onItemClick later passes as the count.
                    workoutItems.add(new PlanItem(
                            bitmapForProgram(plan.getPrimaryGoal()),
                            unit.getWorkoutName(),
                            weekLabel(w, d),
                            dayName(d),
                            unit.getSequentialNumber(),
                            unit.getTrainingPlanId(),
                            false,
                            "")
                    );

                } else {
                    // An empty day shows the empty icon, and its -1 number and plan id match no
                    // unit.
                    workoutItems.add(new PlanItem(
                            emptyIcon,
                            "",
                            weekLabel(w, d),
                            dayName(d),
                            -1,
                            -1,
                            false,
                            "")
                    );
                }

            }
        }

        unitAdapter = new PlanAdapter(context, R.layout.filebrowser_grid_workout_item, workoutItems);
        unitsGrid.setAdapter(unitAdapter);
    }

    /**
     * Keeps the units of one plan in their list order.
     */
    private ArrayList<ScheduledWorkout> filterUnitsByPlan(int trainingPlanId) {

        ArrayList<ScheduledWorkout> filteredUnits = new ArrayList<ScheduledWorkout>();

        synchronized (units) {
            for (int i = 0; i < units.size(); i++) {
                if (units.get(i).getTrainingPlanId() == trainingPlanId) {
                    filteredUnits.add(units.get(i));
                }
            }
        }
        return filteredUnits;
    }

    /**
     * code must be non-null; any code not listed gets the generic folder icon.
     */
    private Bitmap bitmapForProgram(String code) {

        if (code.equals(PROGRAM_CODE_RW)) return rwIcon;
        if (code.equals(PROGRAM_CODE_GS)) return gsIcon;
        if (code.equals(PROGRAM_CODE_5KM)) return km5Icon;
        if (code.equals(PROGRAM_CODE_10KM)) return km10Icon;
        if (code.equals(PROGRAM_CODE_15KM)) return km15Icon;
        if (code.equals(PROGRAM_CODE_HM)) return hmIcon;
        if (code.equals(PROGRAM_CODE_M)) return mIcon;
        if (code.equals(PROGRAM_CODE_R)) return rIcon;
        if (code.equals(PROGRAM_CODE_GF)) return gfIcon;
        return folderIcon;
    }

    /**
     * Returns the first unit whose plan id and sequential number both match, or null when none
     * does.
     */
    private ScheduledWorkout findUnit(int trainingPlanId, int count) {

        synchronized (units) {
            for (int i = 0; i < units.size(); i++) {
                if (units.get(i).getTrainingPlanId() == trainingPlanId) {
                    if (units.get(i).getSequentialNumber() == count) {
                        return units.get(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Day 1 is Monday through 7 as Sunday; any other value gives an empty name.
     */
    private String dayName(int day) {

        switch (day) {
            case 1: return getString(R.string.trainingsPlanMondayText);
            case 2: return getString(R.string.trainingsPlanTuesdayText);
            case 3: return getString(R.string.trainingsPlanWednesdayText);
            case 4: return getString(R.string.trainingsPlanThursdayText);
            case 5: return getString(R.string.trainingsPlanFridayText);
            case 6: return getString(R.string.trainingsPlanSaturdayText);
            case 7: return getString(R.string.trainingsPlanSundayText);
            default: return "";
        }
    }

    /**
     * Labels only the first day of each week, so each week row is labelled once: w = 3, d = 1
     * gives the week text followed by " 3".
     */
    private String weekLabel(int w, int d) {
        if (d != 1) {
            return "";
        }

        return getString(R.string.trainingsPlanWeekText) + " " + w;
    }

    /**
     * Looks the unit up again and, if the unit or its file is missing, only logs an error and
     * returns. The planId extra is the index into plans, not the training plan id; planStep is the
     * unit's sequential number.
     */
    private void startTrainingProgram(int planIndex, int count) {
        ScheduledWorkout unit = findUnit(plans.get(planIndex).getTrainingPlanId(), count);
        if (unit == null) {
            FileLogger.error(TAG, "Unable to start training program: did not find unit for plan " + planIndex + " step " + count);
            return;
        }

        File file = unit.getFile();
        if (file == null || !file.exists()) {
            FileLogger.error(TAG, "Unable to start training program: no file");
            return;
        }

        FileLogger.info(TAG, "startTrainingProgram with plan " + planIndex + " and step " + count + " and userWorkoutId " + unit.getUserWorkoutId());
        Intent intent = new Intent(context, TrainingProgramHandler.class);
        intent.putExtra("trainingProgramFileName", file.getAbsolutePath());
        intent.putExtra("planId", planIndex);
        intent.putExtra("planStep", count);
        intent.putExtra("userWorkoutId", unit.getUserWorkoutId());
        startActivity(intent);
    }



    /**
     * The back button clears the selection, shows the plans page and reloads the plans from the
     * profile.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.trainingPlansBackButton) {
            // Get to the plans page directly
            selectedPlan = -1;
            flipper.setDisplayedChild(flipper.indexOfChild(rootView.findViewById(R.id.trainingPlansPage)));
            refreshFileBrowser();
        }


    }


}
