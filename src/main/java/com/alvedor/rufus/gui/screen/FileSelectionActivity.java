/*
 * Lets the user browse the training programs directory as a grid and open a chosen file.
 * listDirectory rebuilds the grid for a path from its folders and matching files, each group
 * sorted by name ignoring case. Below the root, it puts back and root entries first. Tapping a
 * folder browses into it; tapping a file starts a file transfer screen for configuration update
 * files or a training program screen for program files. A successful result for request code 50 is
 * forwarded to TrainingActivity.
 */
package com.alvedor.rufus.gui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alvedor.rufus.R;
import com.alvedor.rufus.protocol.RufusProtocol;
import com.alvedor.rufus.usersession.FileTransferHandler;
import com.alvedor.rufus.usersession.TrainingProgramHandler;
import com.alvedor.rufus.usersession.TrainingProgramSeries;

import activities.RunTabFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.settings.UserProfile;
import app.ui2.FileEntry;
import app.ui2.GridAdapter;

import static app.download.FileLogger.debug;
import static app.download.FileLogger.error;

public class FileSelectionActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = FileSelectionActivity.class.getSimpleName();

    private DeviceConnection session;
    private UserProfile settings;
    private TextView pathText;
    private GridView fileGrid;
    private ArrayList<FileEntry> files;
    /**
     * folders and files are rebuilt on each listing and joined into items with folders first. A
     * grid position therefore indexes items directly in onItemClick.
     */
    private ArrayList<FileEntry> folders;
    private ArrayList<FileEntry> items;
    private GridAdapter fileAdapter;
    private String rootPath = null;

    /**
     * The icons are static and decoded again in each onCreate. listDirectory uses them, so they
     * must be set before the first listing.
     */
    private static Bitmap fileIcon;
    private static Bitmap lockIcon;
    private static Bitmap folderIcon;
    private static Bitmap homeIcon;
    private static Bitmap backIcon;

    /**
     * When true, the activity finishes as soon as it resumes.
     */
    private boolean finishOnResume = false;

    private void listDirectory(String path) {
        pathText.setText(path);
        files.clear();
        folders.clear();
        File dir = new File(path);
        // listFiles returns null when the path is not a readable directory. In that case the grid
        // shows only the navigation entries, or nothing at the root.
        File[] fileList = dir.listFiles();
        if(fileList != null) {
            for(int i = 0; i < fileList.length; i++) {
                if(fileList[i].isDirectory()) {
                    folders.add(new FileEntry(folderIcon, fileList[i].getName(), fileList[i].getPath()));
                } else {
                    // .rte files are always shown with the extension cut off. For example,
                    // "intervals.rte" shows as "intervals". indexOf finds the first ".rte", so
                    // "a.rte.rte" shows as "a".
                    if(fileList[i].getName().endsWith(".rte")) {
                        files.add(new FileEntry(fileIcon, fileList[i].getName().substring(0, fileList[i].getName().indexOf(".rte")), fileList[i].getPath()));
                    } else {
                        // .rtp files (full name, run icon) and .rcf files (lock icon) are listed
                        // only when developer settings are enabled; any other file is hidden.
                        if(settings.getPreferences().isDeveloperSettingsEnabled()) {
                            if (fileList[i].getName().endsWith(".rtp")) {
                                files.add(new FileEntry(fileIcon, fileList[i].getName(), fileList[i].getPath()));
                            } else if (fileList[i].getName().endsWith(".rcf")) {
                                files.add(new FileEntry(lockIcon, fileList[i].getName(), fileList[i].getPath()));
                            }
                        }
                    }
                }
            }
            Collections.sort(folders, new NameComparator());
            Collections.sort(files, new NameComparator());
        } else {
            error(TAG, "Cannot find directory " + rootPath);
        }
        // Inserted after sorting at positions 0 and 1 so that "../" (the parent) and "root" stay
        // first; at the root itself both are omitted.
        if(!path.equals(rootPath)) {
            folders.add(0, new FileEntry(backIcon, "../", dir.getParent()));
            folders.add(1, new FileEntry(homeIcon, "root", rootPath));
        }

        // A new list and a new adapter are built on each listing rather than updating the old ones
        // in place.
        items = new ArrayList<>(folders);
        items.addAll(files);

        fileAdapter = new GridAdapter(this, R.layout.filebrowser_grid_item, items);
        fileGrid.setAdapter(fileAdapter);
    }

    public class NameComparator implements Comparator<FileEntry> {
        public int compare(FileEntry a, FileEntry b) {
            return a.getName().compareToIgnoreCase(b.getName());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, and results other than RESULT_OK, are ignored.
        if(requestCode == 50) {
            if(resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();

                // The three extras are copied unchanged, under the same keys, into the Intent for
                // TrainingActivity.
                boolean isTrainingProgramMode = bundle.getBoolean("isTrainingProgramMode");
                TrainingProgramSeries trainingProgramSeries = bundle.getParcelable("trainingProgramSeries");

                boolean isTrainingProgramEncrypted = bundle.getBoolean("isTrainingProgramEncrypted");

                Intent intent = new Intent(this, TrainingActivity.class);

                intent.putExtra("isTrainingProgramMode", isTrainingProgramMode);
                intent.putExtra("trainingProgramSeries", trainingProgramSeries);
                intent.putExtra("isTrainingProgramEncrypted", isTrainingProgramEncrypted);
                startActivity(intent);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filebrowser_grid_screen);
        pathText = findViewById(R.id.fileBrowserPathText);
        session = RufusRegistry.getInstance().getConnection();
        settings = session.getUser();
        // The root comes from the user profile. A path equal to it gets no back or root entries.
        rootPath = DeviceConnection.StoragePaths.trainingProgramsDir(settings);
        // The current path is shown only with debug output enabled; INVISIBLE keeps its layout
        // space.
        if(!settings.getPreferences().isDebugOutputEnabled()) {
            pathText.setVisibility(View.INVISIBLE);
        }
        fileGrid = findViewById(R.id.fileBrowserGridView);
        fileIcon = BitmapFactory.decodeResource(getResources(), R.drawable.runner_man_icon);
	    lockIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_lock);
        folderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder_custom);
        homeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_home_folder);
        backIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back_arrow);

        files = new ArrayList<>();
        folders = new ArrayList<>();
        listDirectory(rootPath);
        fileGrid.setOnItemClickListener(this);

        // Application log
	    if(RunTabFragment.getStateLog() != null) {
		    // The state log is optional, hence the null check, and the line is flushed right away.
		    RunTabFragment.getStateLog().writeTimestampedLine("gui FILE_SELECTION null null");
		    RunTabFragment.getStateLog().flush();
	    }
    }

    @Override
    public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long l) {
        // myItemInt is a position in items, which backs the adapter set by the latest
        // listDirectory.
        File selectedFile = new File(items.get(myItemInt).getPath());
        if (!selectedFile.isDirectory()) {
            // .rcf files are checked first and sent to FileTransferHandler as a signed and
            // encrypted configuration update.
            if(selectedFile.getName().endsWith(".rcf")) {
                debug(TAG, "File with encrypted config update (" + selectedFile.getName() + ")");
                Intent service = new Intent(this, FileTransferHandler.class);
                service.putExtra("fileName", selectedFile.getAbsolutePath());
                service.putExtra("fileTransferType", RufusProtocol.RufusFileTransfer.FileTransferType.CONFIGURATION_UPDATE);
                service.putExtra("cryptoType", RufusProtocol.CryptoType.SIGNED_AND_ENCRYPTED);
                startActivity(service);
            } else {
                if(selectedFile.getName().endsWith("rte") || selectedFile.getName().endsWith("rtp")) {
                    debug(TAG, "File with correct training program file extension (" + selectedFile.getName() + ")");
                    Intent service = new Intent(this, TrainingProgramHandler.class);
                    service.putExtra("trainingProgramFileName", selectedFile.getAbsolutePath());
                    startActivity(service);
                } else {
                    // The alert only informs the user; its OK button just closes it.
                    new AlertDialog.Builder(this)
                            .setTitle(selectedFile.getName() + " " + getString(R.string.programControlSelectionWrongFileAlertText))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        } else {
            // An unreadable folder is not entered: the user sees an alert and the grid stays as it
            // was.
            if (selectedFile.canRead()) {
                listDirectory(selectedFile.getPath());
            } else {
                new AlertDialog.Builder(this)
                .setTitle("[" + selectedFile.getName()+ "] folder can't be read!")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        debug(TAG, "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        debug(TAG, "onResume()");
        if(this.finishOnResume) {
            finish();
        }
    }
}
