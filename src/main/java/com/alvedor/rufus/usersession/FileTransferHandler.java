package com.alvedor.rufus.usersession;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.alvedor.rufus.protocol.RufusProtocol;

import java.io.File;

import app.download.FileLogger;
import app.download.FileSendTask;
import app.download.FileTransferRequest;
import app.download.TaskListener;
import app.registry.RufusRegistry;

/**
 * Activity that sends one file through FileSendTask behind a non-cancelable progress dialog, and
 * closes itself once the task reports it has finished.
 */
public class FileTransferHandler extends Activity {

    private final static String TAG = FileTransferHandler.class.getSimpleName();

    private File file = null;
    private RufusProtocol.RufusFileTransfer.FileTransferType transferType;
    private RufusProtocol.CryptoType cryptoType;
    private ProgressDialog progressDialog;
    FileSendTask transferTask;
    PowerManager powerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String fileName = extras.getString("fileName");
            // Without a "fileName" extra the activity ends before any dialog or task is created.
            if (fileName == null) {
                FileLogger.error(TAG, "Did not receive filename");
                finish();
                return;
            } else {
                this.file = new File(fileName);
            }

            // Transfer and crypto type are read as serialized extras and passed unchanged into the
            // request. If either is absent, it stays null.
            this.transferType = (RufusProtocol.RufusFileTransfer.FileTransferType) extras.get("fileTransferType");
            this.cryptoType = (RufusProtocol.CryptoType) extras.get("cryptoType");
        }

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        this.progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("File Transfer");
        progressDialog.setMessage("Sending file " + this.file.getName() + " to RUFUS Core...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.show();

        this.transferTask = new FileSendTask(powerManager);
        this.transferTask.addListener(new TransferListener());
        FileTransferRequest request = new FileTransferRequest();
        request.setTransferType(this.transferType);
        request.setCryptoType(this.cryptoType);
        request.setFile(this.file);
        RufusRegistry.getInstance().getSession().setModuleStatusHandler(new AckHandler());
        this.transferTask.execute(request);
    }

    private class AckHandler extends Handler {

        @Override
        public void handleMessage(Message inputMessage) {
            Bundle bundle = inputMessage.getData();
            // Module 8 reporting status 1 acknowledges the last chunk sent
            if (bundle.getInt("currentModuleCode") == 8 && bundle.getInt("currentStatusCode") == 1) {
                transferTask.setAckReceived(true);
            }
        }
    }

    private class TransferListener implements TaskListener {

        @Override
        public void onProgress() {
            // Progress is read back from the task on each notification, because the callback
            // itself carries no value.
            progressDialog.setProgress(transferTask.getProgress());
        }

        @Override
        public void onFinished() {
            progressDialog.setMessage("Successfully transfered registration file.");
            // The dialog is dismissed before finish() so it does not stay attached to a closing
            // activity.
            progressDialog.dismiss();
            finish();
        }

        @Override
        public void onCancelled() {
        }
    }
}
