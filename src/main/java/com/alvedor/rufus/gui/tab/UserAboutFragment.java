/*
 * Shows device details, software versions and the active user's data, including the heart-rate
 * sensor state, in an about tab. onCreateView inflates the layout, looks up the text views, takes
 * the shared system object from RufusRegistry and fills the views. updateValues rereads every
 * value each time it runs and writes it to the views. It runs again whenever the tab becomes
 * visible to the user.
 */
package com.alvedor.rufus.gui.tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvedor.rufus.R;
import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.gui.helper.Formatter;
import com.alvedor.rufus.gui.screen.MainActivity;
import com.alvedor.rufus.sensor.biosensor.BioSensorService;

import java.util.Date;
import java.util.Locale;

public class UserAboutFragment extends Fragment {

    private static final String TAG = UserAboutFragment.class.getSimpleName();
    private com.alvedor.rufus.environment.System system;
    private View mRootView;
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
    private BioSensorService.BioSensorBinder mBioSensorInterface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // request the tab layout resource and save it in a member variable; we can use this
        // below on to access the resources (e.g. getting a view for color getting a resource
        // from the view, etc.)

        mRootView = inflater.inflate(R.layout.mainscreen_tab_about_tab, container, false);

        mSerialNumberView = mRootView.findViewById(R.id.serialNumberText);
        mBatteryTypeView = mRootView.findViewById(R.id.batteryText);
        mOperatingHoursView = mRootView.findViewById(R.id.operatingHoursText);
        mTraveledDistanceView = mRootView.findViewById(R.id.traveledDistanceText);
        mCoreVersionView = mRootView.findViewById(R.id.coreVersionText);
        mControllerView = mRootView.findViewById(R.id.controllerVersionText);
        mAndroidView = mRootView.findViewById(R.id.androidVersionText);
        mGuiView = mRootView.findViewById(R.id.guiVersionText);
        mUserIdView = mRootView.findViewById(R.id.UserIdText);
        mLastActivityView = mRootView.findViewById(R.id.lastActivityText);
        mHrTypeView = mRootView.findViewById(R.id.hrTypeText);
        mHrStatusView = mRootView.findViewById(R.id.hrStatusText);

        // Must be set before the first updateValues call, which reads every value from it.
        system = RufusRegistry.getInstance().getSystem();

        updateValues();

        return mRootView;
    }

    public void updateValues() {
        // setUserVisibleHint can arrive before onCreateView, while the views and system are still
        // unset; this check skips that case.
        if (mRootView == null)
            return;

        mSerialNumberView.setText(system.getSerialNumber());
        mBatteryTypeView.setText(String.valueOf(system.getMaxBatteryCapacityInAh()));
        mOperatingHoursView.setText(Formatter.formatDurationInHrs(system.getOperatingTimeInH()));
        // Uses the device locale, so 3.14159 km shows as 3.14 in English and as 3,14 in German.
        mTraveledDistanceView.setText(String.format(Locale.getDefault(), "%.2f", system.getTraveledDistanceInKm()));
        mCoreVersionView.setText(system.getCoreCommitVersion());
        // Strips the prefix wherever it occurs, so RUDRIVE-HW-2.1 becomes 2.1; a string without it
        // is shown unchanged.
        mControllerView.setText(system.getControllerVersion().replace("RUDRIVE-HW-", ""));
        mAndroidView.setText(system.getAndroidVersion());
        mGuiView.setText(system.getGuiVersion());
        mUserIdView.setText(String.valueOf(system.getActiveUser().getUserId()));
        Date lastActivity = system.getActiveUser().getLastActivity();
        // Date.toString gives a fixed English pattern in the default time zone, not a localized
        // format.
        mLastActivityView.setText(lastActivity.toString());
        mHrTypeView.setText(system.getActiveUser().getUserPreferences().getBioSensorConnectionType().name());

        // Starts as the disconnected text and changes to connected only when the activity exists,
        // its biosensor binder is non-null and it reports a connection.
        String bluetoothStatus = mRootView.getResources().getString(R.string.settingsHrMonitorStatusDisconnectedText);
        MainActivity mainActivityInstance = ((MainActivity)getActivity());

        if (mainActivityInstance != null) {
            // Fetched again on every update, so the field holds whatever binder the activity has
            // at this moment.
            mBioSensorInterface = mainActivityInstance.getBioSensorServiceInterface();

            if (mBioSensorInterface != null)
                if (mBioSensorInterface.isConnected())
                    bluetoothStatus = getString(R.string.settingsHrMonitorStatusConnectedText);
        }

        mHrStatusView.setText(bluetoothStatus);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // if tab is shown
        if (isVisibleToUser) {
            // Refreshing each time the tab is shown picks up values that changed while it was
            // hidden.
            updateValues();
        }
    }
}
