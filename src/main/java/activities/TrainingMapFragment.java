/*
 * Shows a Google map during training that follows the latest location, draws the recorded track in
 * blue and any autopilot route in red, and offers a lock button that toggles map gestures.
 * onCreateView builds the MapView and fresh track state, then asks for the map asynchronously.
 * onMapReady styles the map, draws the polylines, wires the lock button and restores the camera.
 * updateLocation can run before the map is ready: it only stores the location, and onMapReady
 * later centres on it. The fragment's lifecycle calls are passed on to the MapView.
 */
package activities;

import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.alvedor.rufus.R;
import com.alvedor.rufus.gui.screen.TrainingActivity;

import app.data.GpxRoute;
import app.download.FileLogger;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.settings.TrainingSession;

public class TrainingMapFragment extends BaseFragment implements OnMapReadyCallback {

    private static final String TAG = TrainingMapFragment.class.getSimpleName();

    private MapView mapView;
    private ImageButton lockButton;
    /**
     * Kept across view re-creation and applied again in onMapReady. When true, map gestures are
     * enabled and taps are not forwarded; when false, gestures are off and a tap goes to the
     * activity.
     */
    private boolean locked = false;
    /**
     * Read only in onMapReady, so a change takes effect the next time a map becomes ready.
     */
    private boolean myLocationEnabled = false;
    private DeviceConnection session;
    private TrainingSession sessionState;

    private GoogleMap googleMap;
    /**
     * Holds every recorded point since the last view creation; each update redraws the whole track
     * from it.
     */
    private PolylineOptions trackOptions;
    private Polyline trackPolyline;
    private LatLngBounds.Builder boundsBuilder;
    /**
     * Kept so onMapReady can centre a newly created map on the last known position.
     */
    private Location lastLocation;
    private GoogleMap.OnMapClickListener mapClickListener;

    public void updateLocation(Location location) {
        lastLocation = location;
        FileLogger.debug(TAG, "Got new location " + lastLocation);
        // Before onMapReady, and after the view is re-created, there is no map; the location is
        // still stored above for the later camera restore.
        if (googleMap == null) {
            FileLogger.debug(TAG, "Map not initialized");
            return;
        }

        LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

        // Points are added only while a session is recording and the user's GPS preference is on.
        if (sessionState.isRecording() && session.getUser().getPreferences().isGpsEnabled()) {
            FileLogger.debug(TAG, "Updating track polyline in map");
            trackOptions.add(latLng);
            boundsBuilder.include(latLng);
            // The previous line is removed and a new one added from the full point list, so the
            // map shows a single track line.
            if (trackPolyline != null) {
                trackPolyline.remove();
            }
            trackPolyline = googleMap.addPolyline(trackOptions);
        }

        FileLogger.debug(TAG, "Updating camera position");
        // Keeps the current zoom, moves the target to the new point and turns the map to the
        // device's bearing.
        CameraPosition cameraPosition = new CameraPosition.Builder(googleMap.getCameraPosition())
                .target(latLng).zoom(googleMap.getCameraPosition().zoom).bearing(location.getBearing()).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RufusRegistry registry = RufusRegistry.getInstance();
        session = registry.getConnection();
        // While gestures are off, a tap on the map acts like a tap on the fragment's layout and
        // goes to the activity's onClick.
        mapClickListener = new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                ((TrainingActivity) getActivity()).onClick(getView());
            }
        };
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sessionState = ((TrainingActivity) getActivity()).getPerformanceData();

        View v = inflater.inflate(R.layout.trainingscreen_tab_gmaps, container, false);
        FrameLayout layout = v.findViewById(R.id.layout_map_tab);
        layout.setOnClickListener((TrainingActivity) getActivity());
        // When the view is re-created, the old MapView is destroyed and the map and polyline
        // references are cleared, so updateLocation returns early until the new map is ready.
        if (mapView != null) {
            mapView.onDestroy();
            googleMap = null;
            trackPolyline = null;
        }
        mapView = v.findViewById(R.id.map_layer);
        mapView.onCreate(savedInstanceState);
        // Resumed at once so the map starts rendering without waiting for the fragment's onResume.
        mapView.onResume();
        lockButton = v.findViewById(R.id.lockUiButton);
        // The icon shows unlock while locked is true and lock otherwise, matching setLocked.
        lockButton.setBackgroundResource(locked ? R.drawable.ic_unlock : R.drawable.ic_lock);

        // A new view starts a new, empty track (5 px, blue) and a new bounds builder, so points
        // drawn with an earlier view are dropped.
        trackOptions = new PolylineOptions().width(5).color(ContextCompat.getColor(requireContext(), R.color.blue));
        boundsBuilder = LatLngBounds.builder();

        // onMapReady is called back later with the map; until then googleMap stays null.
        mapView.getMapAsync(this);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        FileLogger.debug(TAG, "Map is ready");
        this.googleMap = googleMap;

        // AUTO picks the night or day style from the system night-mode flag; the other three
        // values pick a style directly.
        switch (session.getUser().getPreferences().getMapAppearance()) {
            case DEFAULT:
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), R.raw.rufus_map_default));
                break;
            case AUTO:
                int night = R.raw.rufus_map_night;
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), night));
                } else {
                    googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), R.raw.rufus_map_day));
                }
                break;
            case LIGHT:
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), R.raw.rufus_map_day));
                break;
            case DARK:
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), R.raw.rufus_map_night));
                break;
        }

        // Without location permission this call throws SecurityException; it is caught so the rest
        // of the map setup still runs.
        try {
            googleMap.setMyLocationEnabled(myLocationEnabled);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // Applies the stored lock state to the new map; setLocked needs both googleMap and
        // lockButton, which are set by now.
        setLocked(locked);

        // Draws the points gathered so far (none on a fresh view), so that later updates have a
        // line to replace.
        if (session.getUser().getPreferences().isGpsEnabled()) {
            trackPolyline = googleMap.addPolyline(trackOptions);
        }

        // Load route and draw it in the map:
        GpxRoute route = session.getTelemetry().getAutopilotRoute();
        if (route != null) {
            PolylineOptions routeOptions = new PolylineOptions();
            routeOptions.width(5);
            // The route is drawn once and is not redrawn on later updates.
            routeOptions.color(Color.RED);

            // Waypoints are joined in list order into a single red line.
            for (GpxRoute.Waypoint waypoint: route.getWaypoints()) {
                LatLng latLng = new LatLng(waypoint.getLatitude(), waypoint.getLongitude());
                routeOptions.add(latLng);
            }

            googleMap.addPolyline(routeOptions);
        }

        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocked(!locked);
            }
        });

        // Restores the camera at zoom 15; later updates in updateLocation keep whatever zoom the
        // map then has.
        if (lastLocation != null) {
            FileLogger.debug(TAG, "Restoring camera position");
            LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * Only valid once the map is ready, because it uses googleMap directly.
     */
    public void setLocked(boolean enable) {
        googleMap.getUiSettings().setAllGesturesEnabled(enable);
        googleMap.setOnMapClickListener(enable ? null : mapClickListener);
        lockButton.setBackgroundResource(enable ? R.drawable.ic_unlock : R.drawable.ic_lock);
        locked = enable;
    }

    /**
     * Only stores the flag; onMapReady applies it.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }
}
