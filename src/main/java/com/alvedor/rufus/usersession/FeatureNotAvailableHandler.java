package com.alvedor.rufus.usersession;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import app.download.FileLogger;

/**
 * Receives the Core's training execution status (module 12) while a raw training program loads.
 * Status 5 (ready) starts the training with the series the loader has stored. Status 3 (error) or
 * 4 (invalid executable) means the Core cannot run the program: the user is told and the loading
 * activity closes. Created on the UI thread, so messages arrive there.
 */
public class FeatureNotAvailableHandler extends Handler {

    static final String TAG = FeatureNotAvailableHandler.class.getSimpleName();

    private final TrainingProgramHandler activity;

    public FeatureNotAvailableHandler(TrainingProgramHandler activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        int statusCode = bundle.getInt("currentStatusCode");
        if (bundle.getInt("currentModuleCode") == 12 && statusCode == 5) {
            activity.startTrainingActivity(activity.trainingProgramSeries, true);
        } else if (bundle.getInt("currentModuleCode") == 12 && (statusCode == 3 || statusCode == 4)) {
            FileLogger.error(TAG, "Training program not available, execution status " + statusCode);
            Toast.makeText(activity, "Training program not available (status " + statusCode + ")", Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }
}
