/*
 * Shows a read-only summary of the connected device and its current user. onCreateView inflates
 * the tab layout, caches every TextView and takes the shared DeviceConnection from RufusRegistry.
 * refreshViews then copies device figures, versions, user id, last activity date and the
 * heart-rate sensor's type and connection status into those views. refreshViews runs on each
 * onResume and whenever the tab becomes visible, so it relies on onCreateView having stored the
 * views and the connection first. getConnectionTypeName turns the configured sensor type into a
 * display name through two parallel string arrays.
 */
package activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvedor.rufus.R;
import com.alvedor.rufus.gui.screen.MainActivity;
import com.alvedor.rufus.sensor.biosensor.BioSensorService;

import java.util.Date;
import java.util.Locale;

import app.download.FileLogger;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.settings.SettingsModel;
import app.settings.UserProfile;
import app.timing.TimeFormat;

public class AboutFragment extends Fragment {
    private static final String TAG = AboutFragment.class.getSimpleName();

    private BioSensorService.ServiceBinder bioSensorBinder;
    private DeviceConnection device;
    private TextView serialNumberText;
    private TextView batteryText;
    private TextView operatingHoursText;
    private TextView traveledDistanceText;
    private TextView coreVersionText;
    private TextView controllerVersionText;
    private TextView androidVersionText;
    private TextView guiVersionText;
    private TextView userIdText;
    private TextView lastActivityText;
    private TextView hrTypeText;
    private TextView hrStatusText;
    private View rootView;

    /**
     * Finds the type's enum name in the values array and returns the entry at the same index of
     * the names array, so a match at index 2 returns names[2]. Returns "Unknown" in four cases: a
     * null type, a missing array resource, a name not in the values list, or a names array too
     * short for the index.
     */
    private String getConnectionTypeName(BioSensorService.BioSensorType type) {
        if (type == null) {
            return "Unknown";
        }

        String[] connectionTypes;
        String[] connectionNames;
        try {
            connectionTypes =
                    getResources().getStringArray(R.array.prefBioSensorConnectionTypesValuesListDeveloper);
            connectionNames =
                    getResources().getStringArray(R.array.prefBioSensorConnectionTypesListDeveloper);
        } catch (Resources.NotFoundException e) {
            FileLogger.error(TAG, "Unable to get biosensor name: " + e.getMessage());
            return "Unknown";
        }

        int idx = -1;
        for (int i = 0; i < connectionTypes.length; i++) {
            if (connectionTypes[i].equals(type.name())) {
                idx = i;
                break;
            }
        }
        if (idx == -1) {
            FileLogger.error(TAG, "Failed to get biosensor name: not in prefBioSensorConnectionTypesValuesListDeveloper");
            return "Unknown";
        }
        if (idx >= connectionNames.length) {
            FileLogger.error(TAG, "Failed to get biosensor name: array lenghts don't match");
            return "Unknown";
        }
        return connectionNames[idx];
    }

    /**
     * Reads every value fresh from the device connection and user profile and caches nothing
     * between calls, so it can run any number of times. It needs the views and device set by
     * onCreateView.
     */
    public void refreshViews() {
        serialNumberText.setText(device.getSerialNumber());
        batteryText.setText(String.valueOf(device.getMaxBatteryCapacityInAh()));
        operatingHoursText.setText(TimeFormat.formatMinutesSeconds(device.getOperatingTimeInH()));
        // Two decimals in the default locale, so 3.14159 km shows as 3.14, or as 3,14 where the
        // locale uses a decimal comma.
        traveledDistanceText.setText(String.format(Locale.getDefault(), "%.2f", device.getTraveledDistanceInKm()));
        coreVersionText.setText(device.getCoreVersion());
        // Removes every occurrence of the RUDRIVE-HW- prefix text and shows only the rest of the
        // controller version string.
        controllerVersionText.setText(device.getControllerVersion().replace("RUDRIVE-HW-", ""));
        androidVersionText.setText(device.getOsVersion());
        guiVersionText.setText(device.getAppVersion());

        UserProfile usr = device.getUser();
        SettingsModel cfg = usr.getPreferences();
        userIdText.setText(String.valueOf(usr.getUserId()));
        Date lastRun = usr.getLastActivityDate();
        // A missing date, or one at or before the epoch (time 0), is treated as no run yet.
        if (lastRun != null && lastRun.getTime() > 0l) {
            lastActivityText.setText(TimeFormat.formatDateTime(cfg.getTimeFormat(), cfg.getDateFormat(), lastRun));
        } else {
            lastActivityText.setText(R.string.settingsNoRunYet);
        }

        hrTypeText.setText(getConnectionTypeName(cfg.getBioSensorConnectionType()));

        // Status stays disconnected unless the host activity exists and its biosensor binder
        // reports a connection. The cast requires the host to be a MainActivity.
        String status = rootView.getResources().getString(R.string.settingsHrMonitorStatusDisconnectedText);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            bioSensorBinder = activity.getBioSensorBinder();
            if (bioSensorBinder != null) {
                if (bioSensorBinder.isConnected()) {
                    status = getString(R.string.settingsHrMonitorStatusConnectedText);
                }
            }
        }
        hrStatusText.setText(status);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.mainscreen_tab_about_tab, container, false);
        // rootView also marks that the views are ready, and setUserVisibleHint checks it before
        // refreshing.
        rootView = view;

        serialNumberText = view.findViewById(R.id.serialNumberText);
        batteryText = view.findViewById(R.id.batteryText);
        operatingHoursText = view.findViewById(R.id.operatingHoursText);
        traveledDistanceText = view.findViewById(R.id.traveledDistanceText);
        coreVersionText = view.findViewById(R.id.coreVersionText);
        controllerVersionText = view.findViewById(R.id.controllerVersionText);
        androidVersionText = view.findViewById(R.id.androidVersionText);
        guiVersionText = view.findViewById(R.id.guiVersionText);
        userIdText = view.findViewById(R.id.UserIdText);
        lastActivityText = view.findViewById(R.id.lastActivityText);
        hrTypeText = view.findViewById(R.id.hrTypeText);
        hrStatusText = view.findViewById(R.id.hrStatusText);

        // The connection is fetched once per view creation and reused by every later refresh.
        device = RufusRegistry.getInstance().getConnection();

        return view;
    }

    /**
     * The pager keeps every tab resumed, so the values are also read again each time the tab is
     * shown. The first call can come before onCreateView.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && rootView != null) {
            refreshViews();
        }
    }

    @Override
    public void onResume() {
        // Refreshing on every resume picks up changes made while the screen was in the background.
        super.onResume();

        refreshViews();
    }
}
