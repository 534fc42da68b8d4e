/*
 * Collects a heart rate, an RSSI value and a noise flag from a dialog layout and returns them to
 * the calling activity as a result Intent. All the work happens in the confirm button's click
 * listener. It parses both text fields as integers, and the dialog closes whether or not parsing
 * succeeds.
 */
package com.alvedor.rufus.gui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alvedor.rufus.R;

import static app.download.FileLogger.debug;
import static app.download.FileLogger.error;

public class BluetoothMockupDialogActivity extends Activity {
    private static final String TAG = "BluetoothMockupDialogActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_mockup_scan);

        final EditText heartRateField = findViewById(R.id.heartRateField);
        final EditText rssiField = findViewById(R.id.rssiField);
        final CheckBox noiseCheckBox = findViewById(R.id.noiseCheckBox);

        Button button = findViewById(R.id.confirmButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int heartRate;
                int rssi;
                boolean noise;
                try {
                    // Integer.valueOf throws NumberFormatException on empty or non-numeric text,
                    // such as "" or "7a", which jumps to the cancel path. A leading minus sign is
                    // accepted, so "-60" parses.
                    heartRate = Integer.valueOf(heartRateField.getText().toString());
                    rssi = Integer.valueOf(rssiField.getText().toString());
                    noise= noiseCheckBox.isChecked();
                    debug(TAG, "HeartRate is set to " + heartRate + " with RSSI of " + rssi + " and noise is " + noise);

                    Intent data = new Intent();

                    // The caller must read the values back under the keys heart_rate, rssi and
                    // noise.
                    data.putExtra("heart_rate", heartRate);
                    data.putExtra("rssi", rssi);
                    data.putExtra("noise", noise);

                    setResult(RESULT_OK, data);
                } catch (NumberFormatException e) {
                    error(TAG, "HeartRate is not a number!", e);
                    setResult(RESULT_CANCELED);
                }
                // This runs after either branch, so the caller gets exactly one result: RESULT_OK
                // with extras, or RESULT_CANCELED with no data.
                finish();
            }
        });
    }
}
