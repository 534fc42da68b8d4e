/*
 * Dialog fragment that shows live readings from a Bluetooth heart-rate sensor: heart rate, signal
 * strength and battery level. As a BioSensorService listener it turns each callback value into
 * text and posts it to the UI thread, where the matching TextView is looked up in the current
 * dialog by id. A caller may register a dismiss listener, which is told before the fragment's own
 * dismissal handling runs.
 */
package com.alvedor.rufus.gui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alvedor.rufus.R;
import com.alvedor.rufus.sensor.biosensor.BioSensorService;

import app.download.FileLogger;

public class BluetoothHRStatusDialog extends DialogFragment implements
        BioSensorService.BioSensorListener {

    public interface BluetoothHRStatusDialogDismissListener {
        public void onDialogDismiss(BluetoothHRStatusDialog dialog);
    }

    private static final String TAG = BluetoothHRStatusDialog.class
            .getSimpleName();
    private BluetoothHRStatusDialogDismissListener bluetoothHRStatusDialogDismissListener;
    /**
     * Set in onCreateDialog, but updates find their view by id through getDialog instead of using
     * these fields.
     */
    private TextView hrView;
    private TextView rssiView;
    private TextView batteryView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View bluetoothHRView = inflater.inflate(R.layout.dialog_bluetooth_hr_status, null);
        builder.setView(bluetoothHRView)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        hrView = (TextView) bluetoothHRView
                .findViewById(R.id.heartRateDebugValue);
        rssiView = (TextView) bluetoothHRView
                .findViewById(R.id.bioSensorRSSIDebugValue);
        batteryView = (TextView) bluetoothHRView
                .findViewById(R.id.bioSensorBatteryDebugValue);

        return builder.create();
    }

    /**
     * Shared by all three sensor callbacks, which differ only in the view id and the text.
     */
    private void updateView(final int textViewID, final String s) {
        Activity a = getActivity();
        // Callbacks that arrive while the fragment has no activity are dropped.
        if (a == null) {
            return;
        }

        // The Thread serves only as a Runnable here: runOnUiThread calls its run method on the UI
        // thread and no new thread is started.
        a.runOnUiThread(new Thread(new Runnable() {
            public void run() {
                try {
                    // getDialog returns null when no dialog exists, and findViewById returns null
                    // for a view that is not there; both end in the catch below.
                    TextView v = getDialog().findViewById(
                            textViewID);
                    v.setText(s);
                } catch (NullPointerException e) {
                    // The dialog may be gone when this callback runs, so the
                    // NullPointerException is caught and logged.
                    FileLogger.warn(TAG, "Error trying to update dialog. Dialog is probably not there anymore.", e);
                }
            }
        }));
    }

    @Override
    public void onRssi(int RSSIValue) {
        updateView(R.id.bioSensorRSSIDebugValue, String.valueOf(RSSIValue));
    }

    @Override
    public void onHeartRate(int bioSensorHRValue) {
        updateView(R.id.heartRateDebugValue, String.valueOf(bioSensorHRValue));
    }

    @Override
    public void onBatteryLevel(int batteryLevel) {
        updateView(R.id.bioSensorBatteryDebugValue,
                String.valueOf(batteryLevel));
    }

    /**
     * Optional; passing null turns the notification off.
     */
    public void setOnDismissListener(BluetoothHRStatusDialogDismissListener stuff) {
        this.bluetoothHRStatusDialogDismissListener = stuff;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is told first, then the superclass finishes the dismissal.
        if (bluetoothHRStatusDialogDismissListener != null) {
            bluetoothHRStatusDialogDismissListener.onDialogDismiss(this);
        }
        super.onDismiss(dialog);
    }
}
