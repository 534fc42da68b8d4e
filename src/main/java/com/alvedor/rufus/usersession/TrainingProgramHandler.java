package com.alvedor.rufus.usersession;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alvedor.rufus.gui.screen.TrainingActivity;

import activities.RunTabFragment;

import java.io.File;
import java.io.FileInputStream;

import app.data.TrainingProgramLoader;

import app.download.FileLogger;

import app.registry.RufusRegistry;

import app.settings.DeviceConnection;

/**
 * Loads a training program file. If it parses locally, TrainingActivity starts at once. Otherwise
 * the raw bytes go to the Core, and the parsed series comes back through the session's training
 * program handler.
 */
public class TrainingProgramHandler extends Activity {

    static final String TAG = TrainingProgramHandler.class.getSimpleName();

    private DeviceConnection trainingSource;
    private File programFile = null;

    TrainingProgramSeries trainingProgramSeries;
    ProgressDialog progressDialog;

    private boolean wasPaused = false;

    private void closeActivity() {
        finish();
    }

    /**
     * Plan fields are copied from this activity's own intent. A value the caller did not set is
     * forwarded as 0 or "".
     */
    final void startTrainingActivity(TrainingProgramSeries trainingProgramSeries, boolean isTrainingProgramEncrypted) {
        Intent trainingIntent = new Intent(TrainingProgramHandler.this, TrainingActivity.class);
        trainingIntent.putExtra("isTrainingProgramMode", true);
        trainingIntent.putExtra("trainingProgramSeries", trainingProgramSeries);
        trainingIntent.putExtra("isTrainingProgramEncrypted", isTrainingProgramEncrypted);

        Bundle bundle = getIntent().getExtras();
        trainingIntent.putExtra("planId", bundle.getInt("planId", 0));
        trainingIntent.putExtra("planStep", bundle.getInt("planStep", 0));
        trainingIntent.putExtra("trainingProgramFileName", bundle.getString("trainingProgramFileName", ""));
        trainingIntent.putExtra("userWorkoutId", bundle.getInt("userWorkoutId",0));

        startActivity(trainingIntent);
    }

    /**
     * Both handlers are installed on the shared session so that replies from the Core reach this
     * activity. The cancel paths clear the training program handler again.
     */
    private void registerHandlers() {

        // Handler for training program
        Handler trainingProgReceivedHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                FileLogger.debug(TAG, "Training program received!");
                if (progressDialog != null && progressDialog.isShowing()) {
                    // 90 marks the program as received. The rest of the bar is left for the
                    // 'ready' status named in the message.
                    progressDialog.setProgress(90);
                    progressDialog.setMessage("Training program loaded, waiting for status 'ready'...");
                }
                Bundle stateBundle = msg.getData();
                // This handler only stores the series. Starting the training activity is not done
                // here.
                trainingProgramSeries = stateBundle.getParcelable("trainingProgramSeries");
            }
        };
        RufusRegistry.getInstance().getSession().setTrainingProgramHandler(trainingProgReceivedHandler);


        Handler featureNotAvailableHandler = new FeatureNotAvailableHandler(this);
        RufusRegistry.getInstance().getSession().setTrainingExecutionHandler(featureNotAvailableHandler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trainingSource = RufusRegistry.getInstance().getConnection();

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Loading training unit");
        progressDialog.setMessage("Sending program to RUFUS Core...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);

        // The handler is detached before closing so that a late reply from the Core is not
        // delivered here.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RufusRegistry.getInstance().getSession().setTrainingProgramHandler(null);
                FileLogger.error(TAG, "onClick() cancel");
                closeActivity();
            }
        });

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                RufusRegistry.getInstance().getSession().setTrainingProgramHandler(null);
                FileLogger.error(TAG,"onCancel()");
                closeActivity();
            }
        });

        progressDialog.show();

        // The state log may not exist yet, so events are logged only when it is present.
        if (RunTabFragment.getStateLog() != null) {
            RunTabFragment.getStateLog().writeTimestampedLine("gui TRAINING_PROGRAM_HANDLER null null");
            RunTabFragment.getStateLog().flush();
        }
        // get path of training program from intent bundle
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String path = bundle.getString("trainingProgramFileName", "");
            this.programFile = new File(path);
        }

        TrainingProgramSeries trainingProgramSeries;
        // A non-null result means the file parsed as a plain program and can run unencrypted. A
        // null result sends the file's raw bytes to the Core instead.
        if (null != (trainingProgramSeries = TrainingProgramLoader.loadTrainingProgram(programFile.getPath()))) {
            // try to load plain unencrypted training program
            startTrainingActivity(trainingProgramSeries, false);
        } else {
            // send embedded training program as raw data to Core
            byte[] data = new byte[(int) programFile.length()]; //converting file into  byte array
            try {
                FileInputStream programStream = new FileInputStream(programFile);
                try {
                    programStream.read(data);
                } finally {
                    programStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.error(TAG, "Training program could not be read: " + programFile.getName());
                closeActivity();
                return;
            }

            // Handlers are registered before the program is sent, so the reply never arrives while
            // no handler is set.
            registerHandlers();

            FileLogger.debug(TAG,"sendRufusRawTrainingProgram() with name: " + programFile.getName());
            if (RunTabFragment.getStateLog() != null) {
                RunTabFragment.getStateLog().writeTimestampedLine("gui TRAINING_PROGRAM_HANDLER null send_training_executable");
                RunTabFragment.getStateLog().flush();
            }
            // The current user's id is pushed to the Core config ahead of the raw program upload.
            RufusRegistry.getInstance().getSession().setParameter("config.user.userId", String.valueOf(trainingSource.getUser().getUserId()));
            RufusRegistry.getInstance().getSession().sendRufusRawTrainingProgram(data, programFile.getName());
        }

    }

    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        FileLogger.debug(TAG, "onPause()");
        // Any pause counts, including the one caused by starting TrainingActivity.
        wasPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        FileLogger.debug(TAG, "onResume()");
        // After a pause this activity closes on return, so coming back from training does not show
        // the loader again.
        if (wasPaused) {
            finish();
        }
    }
}
