/*
 * Shows a map tab that draws the recorded track in blue and the autopilot route in red, and moves
 * the camera with new locations. The inflated view, the polyline options and the bounds builder
 * are created once and kept, so the track collects points for as long as the fragment instance
 * lives. onViewCreated requests the map asynchronously, and onMapReady styles it, enables the
 * my-location layer, registers a first-fix listener, applies the lock state and draws both lines.
 * After that, onNewLocation extends the track, and onTrainingStopped fits the camera to it.
 * Gestures start locked: while locked, map taps are forwarded to TrainingActivity, and the lock
 * button toggles between the two states.
 */
package com.alvedor.rufus.gui.tab;

import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.alvedor.rufus.R;
import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.environment.TrainingPerformanceData;
import com.alvedor.rufus.gui.screen.TrainingActivity;
import com.alvedor.rufus.usersession.WaypointRoute;

/**
 * A {@link Fragment} subclass.
 */
public class TrainingGMapsFragment extends TrainingScreenBaseTabFragment
        implements OnMapReadyCallback {
    private static final String TAG = TrainingGMapsFragment.class.getSimpleName();

    /**
     * Null until onMapReady; setMapInteraction, onTrainingStarted and onTrainingStopped
     * dereference it without a check.
     */
    private GoogleMap mMap;
    private View rootView;
    private Polyline mTrack;
    private Polyline mAutopilotTrack;
    /**
     * Takes in every point added to the track, so onTrainingStopped can fit the camera around the
     * whole route.
     */
    private LatLngBounds.Builder mTrackPolylineBounds;
    /**
     * Holds every track point, so each redraw from it repaints the full track.
     */
    private PolylineOptions mTrackPolylineOptions;
    private ImageButton lockUiButton;
    private TrainingPerformanceData trainingPerformanceData;
    private boolean isMapInteractionEnabled = false;
    /**
     * True until the first my-location callback, and only that first callback centers the camera.
     * It is never set back, so a later onTrainingStarted does not center again.
     */
    private boolean initMap = true;
    private GoogleMap.OnMapClickListener forwardMapClickToTrainingActivityListener;
    private com.alvedor.rufus.environment.System system;
    /**
     * Must be set through the setter before onMapReady for the my-location layer to be turned on.
     */
    private boolean mHasFineLocationPermission = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TrainingActivity trainingActivity = (TrainingActivity) getActivity();
        trainingPerformanceData = trainingActivity.getTrainingPerformanceData();

        // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.trainingscreen_tab_gmaps, container, false);
            FrameLayout mapTab = rootView.findViewById(R.id.layout_map_tab);
            mapTab.setOnClickListener((TrainingActivity) getActivity());

            lockUiButton = rootView.findViewById(R.id.lockUiButton);
            lockUiButton.setBackgroundResource(isMapInteractionEnabled ?
                    R.drawable.ic_unlock : R.drawable.ic_lock);

            mTrackPolylineOptions = new PolylineOptions()
                    .width(5)
                    .color(ContextCompat.getColor(getContext(), R.color.blue));
            mTrackPolylineBounds = LatLngBounds.builder();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SupportMapFragment mapFragment = (SupportMapFragment)
                getChildFragmentManager().findFragmentById(R.id.map_layer);
        // onMapReady is called back later, once the map is available.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        system = RufusRegistry.getInstance().getSystem();

        // Forwards map taps to the activity as a click on this fragment's root view, the same
        // route the tab's own click listener uses.
        forwardMapClickToTrainingActivityListener = new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                ((TrainingActivity) getActivity()).onClick(getView());
            }
        };
    }

    /**
     * When enabled, gestures are on and no tap listener is set; when disabled, gestures are off
     * and taps go to the activity. The button icon follows the same state.
     */
    public void setMapInteraction(boolean isEnabled) {
        mMap.getUiSettings().setAllGesturesEnabled(isEnabled);
        mMap.setOnMapClickListener(isEnabled ? null : forwardMapClickToTrainingActivityListener);
        lockUiButton.setBackgroundResource(isEnabled ?
                R.drawable.ic_unlock : R.drawable.ic_lock);
        isMapInteractionEnabled = isEnabled;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        switch (system.getActiveUser().getUserPreferences().getGoogleMapsAppearance()) {
            case DEFAULT:
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.rufus_map_default));
                break;
            case AUTO:
                // AUTO picks the night style when the system configuration is in night mode, and
                // the day style otherwise.
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.rufus_map_night));
                else
                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.rufus_map_day));
                break;
            case LIGHT:
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.rufus_map_day));
                break;
            case DARK:
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.rufus_map_night));
                break;
        }
        try {
            // If the flag is true but the permission is not held, the SecurityException is printed
            // and map setup carries on.
            mMap.setMyLocationEnabled(mHasFineLocationPermission);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // This call forces the map into the locked state, so the next line must run after it to
        // restore the saved lock state.
        onTrainingStarted();
        setMapInteraction(isMapInteractionEnabled);
        if (system.getActiveUser().getUserPreferences().isGPSDataCollectionEnabled()) {
            // The old line is removed before the new one is added, so repeated map-ready calls do
            // not stack duplicate tracks.
            if (mTrack != null)
                mTrack.remove();
            mTrack = mMap.addPolyline(mTrackPolylineOptions);
        }

        // The autopilot route is drawn only here, from the route held when the map becomes ready.
        WaypointRoute route = system.getAutoPilot().getAutopilotRoute();
        if ( route != null) {
            PolylineOptions ap = new PolylineOptions();
            ap.width(5);
            ap.color(Color.RED);
            for (WaypointRoute.WayPoint wpt : route.getTrack()){
                ap.add(new LatLng(wpt.getLatitude(), wpt.getLongitude()));
            }
            mAutopilotTrack = mMap.addPolyline(ap);
        }

        lockUiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMapInteraction(!isMapInteractionEnabled);
            }
        });
        Log.i(TAG, "map has been initialized");
    }

    /**
     * Whenever the tab is hidden after the map exists, gestures are locked again and taps go back
     * to the activity.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser && mMap != null) {
            setMapInteraction(false);
        }
    }

    /**
     * Locks the map and registers a location listener that acts only once. Its first fix seeds the
     * track and centers the camera at zoom 15, while the tilt and bearing are kept. A null first
     * location is logged, and the flag is already cleared by then. The listener stays registered
     * until onTrainingStopped clears it.
     */
    public void onTrainingStarted() {
        setMapInteraction(false);
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if (initMap) {
                    initMap = false;
                    if (location == null) {
                        Log.e(TAG, "empty location");
                        return;
                    }
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    mTrackPolylineOptions.add(latLng);
                    mTrackPolylineBounds.include(latLng);
                    CameraPosition cameraPosition = new CameraPosition.Builder(mMap.getCameraPosition())
                            .target(latLng)
                            .zoom(15f)
                            .build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        });
    }

    /**
     * Does nothing until the map exists and the chronometer is running. Each point is appended,
     * and the whole polyline is removed and redrawn from all points. The camera follows the new
     * position at the current zoom, turned to the given bearing, even when GPS data collection is
     * off.
     */
    public void onNewLocation(double latitude, double longitude, float locationBearing) {
        if (mMap != null && trainingPerformanceData.getIsChronometerActive()) {
            LatLng latLng = new LatLng(latitude, longitude);
            if (system.getActiveUser().getUserPreferences().isGPSDataCollectionEnabled()) {
                mTrackPolylineOptions.add(latLng);
                mTrackPolylineBounds.include(latLng);
                if (mTrack != null)
                    mTrack.remove();
                mTrack = mMap.addPolyline(mTrackPolylineOptions);
            }

            CameraPosition cameraPosition = new CameraPosition.Builder(mMap.getCameraPosition())
                .target(latLng)
                .zoom(mMap.getCameraPosition().zoom)
                .bearing(locationBearing)
                .build();

            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Clears the location listener and resets the tilt. If the track has points, it then fits the
     * camera to the track with 50 pixels of padding. The emptiness check is needed because
     * building a LatLngBounds with no points included throws.
     */
    public void onTrainingStopped() {
        mMap.setOnMyLocationChangeListener(null);
        CameraPosition cameraPosition = new CameraPosition.Builder(mMap.getCameraPosition()).tilt(0).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        if (!mTrackPolylineOptions.getPoints().isEmpty()) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mTrackPolylineBounds
                    .build(), 50));
        }
    }

    /**
     * Only takes effect if called before onMapReady, since the flag is read there once.
     */
    public void setmHasFineLocationPermission(boolean mHasFineLocationPermission) {
        this.mHasFineLocationPermission = mHasFineLocationPermission;
    }
}
