// Stand-in for Google Maps (Play services is a host app that is not here): only the members the
// app calls. It fetches no tiles; MapView draws the camera's view of the polylines on a plain view.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/**
 * Draws the polylines in Web Mercator around the camera target on a plain background. A tap is
 * passed to the map's click listener; a drag moves the camera while gestures are enabled.
 */
public class MapView extends FrameLayout {

    private static final float TILE_SIZE = 256f;

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xe8, 0xe8, 0xe0));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /** The callback runs on the UI thread after this call returns, as with the real view. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        post(() -> callback.onMapReady(map));
    }

    private float worldSize() {
        return TILE_SIZE * (float) Math.pow(2, map.getCameraPosition().zoom) * getResources().getDisplayMetrics().density;
    }

    private static double worldX(LatLng p) {
        return (p.longitude + 180.0) / 360.0;
    }

    private static double worldY(LatLng p) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraPosition camera = map.getCameraPosition();
        float size = worldSize();
        double cx = worldX(camera.target);
        double cy = worldY(camera.target);
        canvas.save();
        canvas.rotate(-camera.bearing, getWidth() / 2f, getHeight() / 2f);
        for (Polyline line : map.polylines) {
            List<LatLng> points = line.getPoints();
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            for (int i = 1; i < points.size(); i++) {
                LatLng a = points.get(i - 1);
                LatLng b = points.get(i);
                canvas.drawLine(
                        getWidth() / 2f + (float) ((worldX(a) - cx) * size), getHeight() / 2f + (float) ((worldY(a) - cy) * size),
                        getWidth() / 2f + (float) ((worldX(b) - cx) * size), getHeight() / 2f + (float) ((worldY(b) - cy) * size),
                        paint);
            }
        }
        canvas.restore();
    }

    /** Screen point to LatLng, ignoring the bearing. */
    private LatLng fromScreen(float x, float y) {
        CameraPosition camera = map.getCameraPosition();
        float size = worldSize();
        double wx = worldX(camera.target) + (x - getWidth() / 2f) / size;
        double wy = worldY(camera.target) + (y - getHeight() / 2f) / size;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        return new LatLng(latitude, wx * 360.0 - 180.0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > 10 * getResources().getDisplayMetrics().density) {
                    dragging = true;
                }
                if (dragging && map.getUiSettings().areAllGesturesEnabled()) {
                    LatLng target = fromScreen(getWidth() / 2f - (event.getX() - lastX), getHeight() / 2f - (event.getY() - lastY));
                    map.setCameraPosition(new CameraPosition.Builder(map.getCameraPosition()).target(target).build());
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging && map.mapClickListener != null) {
                    map.mapClickListener.onMapClick(fromScreen(event.getX(), event.getY()));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
