/*
 * Fills the about tab with figures from the registry's System object, the active user's data and
 * the heart-rate sensor's connection state. onCreateView inflates the layout, caches every text
 * view, takes the System object and does a first fill through updateValues. setUserVisibleHint
 * refills the same views each time the tab becomes visible, so values that change after creation
 * are shown. updateValues does nothing until the view has been created.
 */
package com.alvedor.rufus.gui.tab;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvedor.rufus.R;
import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.environment.User;
import com.alvedor.rufus.environment.UserPreferences;
import com.alvedor.rufus.gui.helper.Formatter;
import com.alvedor.rufus.gui.screen.MainActivity;
import com.alvedor.rufus.sensor.biosensor.BioSensorService;

import java.util.Date;
import java.util.Locale;

/**
 * Fragment encapsulating the information about the system (Rufus)
 */
public class AboutFragment extends Fragment {

    private static final String TAG = AboutFragment.class.getSimpleName();

    private TextView mSerialNumberView;
    private TextView mBatteryTypeView;
    private TextView mOperatingHoursView;
    private TextView mTraveledDistanceView;
    private TextView mCoreVersionView;
    private TextView mControllerView;
    private TextView mAndroidView;
    private TextView mGuiView;
    private TextView mUserIdView;
    private TextView mLastActivityView;
    private TextView mHrTypeView;
    private TextView mHrStatusView;
    /**
     * Fetched again from the hosting MainActivity on every update; it stays null if that activity
     * has no service interface yet.
     */
    private BioSensorService.BioSensorBinder   mBioSensorInterface;

    /**
     * Set in onCreateView before the first updateValues call, and only read after mRootView is
     * set, so it is never read while still null.
     */
    private com.alvedor.rufus.environment.System system;

    /**
     * Stays null until onCreateView runs and serves as the "views are ready" check in
     * updateValues, because setUserVisibleHint may be called before the view exists.
     */
    private View mRootView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout containing the about tab
        mRootView = inflater.inflate(R.layout.mainscreen_tab_about_tab, container, false);

        // Get all fields for displaying content
        mSerialNumberView = (TextView) mRootView.findViewById(R.id.serialNumberText);
        mBatteryTypeView = (TextView) mRootView.findViewById(R.id.batteryText);
        mOperatingHoursView = (TextView) mRootView.findViewById(R.id.operatingHoursText);
        mTraveledDistanceView = (TextView) mRootView.findViewById(R.id.traveledDistanceText);
        mCoreVersionView = (TextView) mRootView.findViewById(R.id.coreVersionText);
        mControllerView = (TextView) mRootView.findViewById(R.id.controllerVersionText);
        mAndroidView = (TextView) mRootView.findViewById(R.id.androidVersionText);
        mGuiView = (TextView) mRootView.findViewById(R.id.guiVersionText);
        mUserIdView= (TextView) mRootView.findViewById(R.id.UserIdText);
        mLastActivityView = (TextView) mRootView.findViewById(R.id.lastActivityText);
        mHrTypeView = (TextView) mRootView.findViewById(R.id.hrTypeText);
        mHrStatusView = (TextView) mRootView.findViewById(R.id.hrStatusText);

        // Get access to system object wrapping system information
        system = RufusRegistry.getInstance().getSystem();

        updateValues();

        return mRootView;
    }


    /**
     * Looks up a display name through two parallel string arrays: the values array holds enum
     * constant names and the labels array holds the text at the same index. For example, if
     * connectionType.name() matches values[2], labels[2] is returned. A null type, no match, a
     * labels array too short, or a missing resource all give "Unknown", and the last three are
     * logged.
     */
    private String getBioSensorName(BioSensorService.ConnectionType connectionType) {
        String biosensorName = "Unknown";
        String prefBioSensorConnectionTypesValuesListDeveloper[];
        String prefBioSensorConnectionTypesListDeveloper[];
        int    connectionTypeListIndex = -1;

        if (connectionType != null) {
            try {
                prefBioSensorConnectionTypesValuesListDeveloper = getResources().getStringArray(R.array.prefBioSensorConnectionTypesValuesListDeveloper);
                prefBioSensorConnectionTypesListDeveloper = getResources().getStringArray(R.array.prefBioSensorConnectionTypesListDeveloper);

                // Get the index of the connection type in the preference list
                for (int i = 0; i < prefBioSensorConnectionTypesValuesListDeveloper.length; i++) {
                    // Compared against name(), so the array entries must spell the enum constants
                    // exactly, including case.
                    if (prefBioSensorConnectionTypesValuesListDeveloper[i].equals(connectionType.name())) {
                        connectionTypeListIndex = i;
                        break;
                    }
                }
                if (connectionTypeListIndex == -1) {
                    Log.e(TAG, "Failed to get biosensor name: not in prefBioSensorConnectionTypesValuesListDeveloper");
                }
                else if (connectionTypeListIndex < prefBioSensorConnectionTypesListDeveloper.length) {
                    biosensorName = prefBioSensorConnectionTypesListDeveloper[connectionTypeListIndex];
                }
                else {
                    Log.e(TAG, "Failed to get biosensor name: array lenghts don't match");
                }
            }
            catch (Resources.NotFoundException exp) {
                Log.e(TAG, "Unable to get biosensor name: " + exp.getMessage());
            }
        }
        return biosensorName;
    }


    public void updateValues() {

        // First check whether user interface is already initialized
        if (mRootView != null){
            // Set the values from the system object
            mSerialNumberView.setText(system.getSerialNumber());
            mBatteryTypeView.setText(String.valueOf(system.getMaxBatteryCapacityInAh()));
            // Operating hours are shown as HH:MM with seconds dropped, e.g. 2.5 hours becomes
            // "02:30".
            mOperatingHoursView.setText(Formatter.formatDurationInHrs(system.getOperatingTimeInH()));
            // Uses the device locale, so the decimal separator may be a comma.
            mTraveledDistanceView.setText(String.format(Locale.getDefault(), "%.2f", system.getTraveledDistanceInKm()));
            mCoreVersionView.setText(system.getCoreCommitVersion());
            // Removes every occurrence of this prefix so only the rest of the version string is
            // shown.
            mControllerView.setText(system.getControllerVersion().replace("RUDRIVE-HW-", ""));
            mAndroidView.setText(system.getAndroidVersion());
            mGuiView.setText(system.getGuiVersion());

            // Get user-dependent data
            User user = system.getActiveUser();
            // The active user is used without a null check, so this method needs an active user to
            // be set.
            UserPreferences userPreferences = user.getUserPreferences();
            mUserIdView.setText(String.valueOf(user.getUserId()));

            final Date lastActivity = user.getLastActivity();
            // A null date or a time of 0 both count as "no run yet" and show the placeholder text
            // instead of a formatted date.
            if (lastActivity != null && lastActivity.getTime() > 0)
                mLastActivityView.setText(Formatter.formatDateAndTime(
                        userPreferences.getTimeFormat(),
                        userPreferences.getDateFormat(),
                        lastActivity));
            else
                mLastActivityView.setText(R.string.settingsNoRunYet);

            mHrTypeView.setText(getBioSensorName(userPreferences.getBioSensorConnectionType()));

            // Starts as disconnected and only switches when a MainActivity is attached and its
            // sensor binder reports a connection; getActivity is null while the fragment is
            // detached.
            String connectionStatus = mRootView.getResources().getString(R.string.settingsHrMonitorStatusDisconnectedText);
            MainActivity mainActivityInstance = (MainActivity) getActivity();
            if (mainActivityInstance != null) {
                mBioSensorInterface = mainActivityInstance.getBioSensorServiceInterface();
                if (mBioSensorInterface != null && mBioSensorInterface.isConnected()) {
                    connectionStatus = getString(R.string.settingsHrMonitorStatusConnectedText);
                }
            }
            mHrStatusView.setText(connectionStatus);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes only on becoming visible; calls made before onCreateView are harmless because
        // updateValues checks mRootView.
        if (isVisibleToUser) {
            updateValues();
        }
    }

}
