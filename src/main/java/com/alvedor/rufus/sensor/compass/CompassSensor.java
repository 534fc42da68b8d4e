package com.alvedor.rufus.sensor.compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.download.FileLogger;
import app.registry.RufusRegistry;

/**
 * Derives azimuth, pitch and roll in radians and sends them through the Rufus handle each time
 * both the accelerometer and the magnetometer have reported since the last update.
 */
public class CompassSensor implements SensorEventListener {

    private static final String TAG = CompassSensor.class.getSimpleName();
    private SensorManager sensorManager;
    private Context context;

    // Store accelerometer data to access it when updating the orientations, since we need more than
    // one sensor, we need to wait until we have at least an update for each (so we don't use null
    // measurements having the update function covering all sensors)
    private final float[] accelerometerReading = new float[3];
    private final float[] magnetometerReading = new float[3];
    private final float[] rawMagnetometerReading = new float[3];

    private final float[] rotationMatrix = new float[9];
    private final float[] orientationAngles = new float[3];
    private final float[] transformedOrientationAngles = new float[3];
    private final float[] rufusRotationMatrix = new float[9];

    private boolean acceleromterUpdated = false;
    private boolean magnetometerUpdated = false;

    /**
     * Builds a new CompassSensor.
     * @param context
     */
    public CompassSensor(Context context){
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // Rotation matrix around the y axis by angleInDegree
        float angleInDegree = 0;
        // Row-major 3x3 rotation about y. With angleInDegree = 0, cos is 1 and sin is 0, so the
        // matrix is the identity.
        this.rufusRotationMatrix[0] = (float) Math.cos(Math.toRadians(angleInDegree));
        this.rufusRotationMatrix[1] = 0;
        this.rufusRotationMatrix[2] = (float) Math.sin(Math.toRadians(angleInDegree));
        this.rufusRotationMatrix[3] = 0;
        this.rufusRotationMatrix[4] = 1;
        this.rufusRotationMatrix[5] = 0;
        this.rufusRotationMatrix[6] = -(float) Math.sin(Math.toRadians(angleInDegree));
        this.rufusRotationMatrix[7] = 0;
        this.rufusRotationMatrix[8] = (float) Math.cos(Math.toRadians(angleInDegree));
    }

    /**
     * Registers the listeners to get the sensor data updates with the sensorManager.
     */
    public void registerListener(){
        // Sensors the device lacks are skipped. Without an accelerometer or a magnetic field
        // sensor, no orientation is ever computed, since both flags must be set.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Unregisters all listeners to get the sensor data updates.
     */
    public void unregisterListener(){
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, accelerometerReading,
                    0, accelerometerReading.length);
            acceleromterUpdated = true;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetometerReading,
                    0, magnetometerReading.length);
            magnetometerUpdated = true;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) {
            // Uncalibrated events carry six values; only the first three, the uncalibrated field
            // per axis, are kept.
            System.arraycopy(event.values, 0, rawMagnetometerReading,
                    0, rawMagnetometerReading.length);
        }
        // Update only if all sensors have been covered
        if (acceleromterUpdated & magnetometerUpdated) {
            updateOrientationAngles();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void updateOrientationAngles() {
        // The inclination matrix is not needed, hence null.
        SensorManager.getRotationMatrix(rotationMatrix, null,
                accelerometerReading, magnetometerReading);
        // values[0]: azimuth, rotation around the Z axis.
        // values[1]: pitch, rotation around X axis
        // values[2]: roll, rotation around Y axis
        SensorManager.getOrientation(rotationMatrix, orientationAngles);

        acceleromterUpdated = false;
        magnetometerUpdated = false;

        // Values are radians: azimuth and roll in -π..π, pitch in -π/2..π/2.
        transformedOrientationAngles[0] = orientationAngles[0];
        transformedOrientationAngles[1] = orientationAngles[1];
        transformedOrientationAngles[2] = orientationAngles[2];

        FileLogger.debug(TAG, "TransformedOrientation: " + transformedOrientationAngles[0] + " " + transformedOrientationAngles[1] + " " + transformedOrientationAngles[2]);

        // Runs inside the sensor callback, so the Rufus handle must be set in the registry before
        // registerListener is called.
        RufusRegistry.getInstance().getSession().sendRufusCompassData(transformedOrientationAngles[0], transformedOrientationAngles[1], transformedOrientationAngles[2]);
    }
}
