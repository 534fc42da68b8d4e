/*
 * Shows the active user's profile in a tab, lets a non-guest user edit name, gender, birth date,
 * body size, cadence and heart-rate figures, and persists or syncs them. onCreateView binds the
 * views, takes the System and its active user from RufusRegistry, attaches listeners and fills the
 * fields from that user. The save button copies the valid field values into the user, stores them
 * through UserDao and, only if storing worked, starts a profile sync task with type "1". The sync
 * button needs a network connection, starts a sync task with type "2" and redraws the fields when
 * it reports success. Guest users never get their user object written: both buttons just reset the
 * fields from it.
 */
package com.alvedor.rufus.gui.tab;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.alvedor.rufus.R;
import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.dao.DaoException;
import com.alvedor.rufus.dao.shared_preferences.UserDao;
import com.alvedor.rufus.environment.User;
import com.alvedor.rufus.gui.helper.Formatter;
import com.alvedor.rufus.server.UserSessionManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Registered as the click listener for both the save and the sync layouts, so onClick tells them
 * apart by view id.
 */
public class UserProfileFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = UserProfileFragment.class.getSimpleName();

    private static final int INVALID_EDIT_TEXT_BG_COLOR = Color.RED;

    // View elements
    private EditText mUserIdText;
    private EditText mEmailEditText;
    private EditText mLastNameEditText;
    private EditText mFirstNameEditText;
    private RadioButton mGenderMale;
    private RadioButton mGenderFemale;
    private EditText mBirthDateEditText;
    private EditText mHeightEditText;
    private EditText mWeightEditText;
    private EditText mAvgCadenceEditText;
    private EditText mPasswordEditText;
    private EditText mConfirmPasswordEditText;
    private EditText mAvgSpeedOfRunEditText;
    private EditText mMaxHeartRateEditText;
    private EditText mRestHeartRateEditText;
    private EditText mBodyMassIndexEditText;
    private EditText mfitnessLevelEditText;

    /**
     * Supplies the active user, the server callback URL and the session id; stays null until
     * onCreateView runs, which setUserVisibleHint relies on to know whether the views are bound.
     */
    private com.alvedor.rufus.environment.System system;
    /**
     * The object returned by getActiveUser in onCreateView; gender clicks and updateUserFromGUI
     * write into it directly, ahead of any save.
     */
    User user;
    /**
     * Null until the date picker reports a date; only a non-null value makes updateUserFromGUI
     * change the birth date. It is not cleared after saving, so later saves write it again.
     */
    private Date selectedBirthDate;
    /**
     * Set by saveProfile: true if the last save reached the shared preferences.
     */
    private boolean lastSaveSucceeded;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment machinery attaches the
        // returned view itself.
        View rootView = inflater.inflate(R.layout.mainscreen_tab_userprofile, container, false);
        mUserIdText = (EditText) rootView.findViewById(R.id.usercustomerIdEditText);
        mEmailEditText = (EditText) rootView.findViewById(R.id.emailEditText);
        mFirstNameEditText = (EditText) rootView.findViewById(R.id.firstNameEditText);
        mLastNameEditText = (EditText) rootView.findViewById(R.id.lastNameEditText);
        mGenderMale = (RadioButton) rootView.findViewById(R.id.genderMale);
        mGenderFemale = (RadioButton) rootView.findViewById(R.id.genderFemale);
        mBirthDateEditText = (EditText) rootView.findViewById(R.id.birthDateTextView);
        mWeightEditText = (EditText) rootView.findViewById(R.id.weightEditText);
        mHeightEditText = (EditText) rootView.findViewById(R.id.heightEditText);
        mMaxHeartRateEditText = (EditText) rootView.findViewById(R.id.maximumHeartRateEditText);
        mRestHeartRateEditText = (EditText) rootView.findViewById(R.id.restHeartRateEditText);
        mBodyMassIndexEditText = (EditText) rootView.findViewById(R.id.bodyMassIndexLabelEditText);
        mfitnessLevelEditText = (EditText) rootView.findViewById(R.id.fitnessLevelValueEditText);
        mAvgCadenceEditText = (EditText) rootView.findViewById(R.id.avgCadenceEditText);

        // Disable editing UID, user email
        mUserIdText.setEnabled(false);
        mEmailEditText.setEnabled(false);

        // Date format selection
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> dateFormatAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.formatDate, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        dateFormatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Language selection
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> languageAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.language, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Metric units selection
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> metricsAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.metricUnits, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        metricsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Profile save button
        LinearLayout profileSaveButton = (LinearLayout) rootView.findViewById(R.id.profileSaveButton);
        profileSaveButton.setOnClickListener(this);

        // Profile refresh button
        LinearLayout profileSyncButton = (LinearLayout) rootView.findViewById(R.id.profileSyncButton);
        profileSyncButton.setOnClickListener(this);

        // Get user and system object
        this.system = RufusRegistry.getInstance().getSystem();
        // Must run before setupOnClickListener and updateTextViewValues, since both dereference
        // user.
        this.user = system.getActiveUser();

        setupOnClickListener();
        updateTextViewValues();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before onCreateView; a null system means the views are not bound
        // yet. Otherwise the fields are redrawn from user, which drops any unsaved edits.
        if (isVisibleToUser && system != null) {
            // Tab was switched
            updateTextViewValues();
        }
    }

    /**
     * Updates all text views with current values of the user
     */
    private void updateTextViewValues() {
        // Each field is filled from the user object; body mass index and fitness level are shown
        // here but never read back by updateUserFromGUI.
        mUserIdText.setText(String.valueOf(this.user.getUserId()));
        mEmailEditText.setText(this.user.getEmail());

        mFirstNameEditText.setText(this.user.getFirstName());
        mLastNameEditText.setText(this.user.getLastName());
        // Uses the user's own date format preference, the same one the date picker callback uses.
        mBirthDateEditText.setText(
                Formatter.formatDate(
                        this.user.getUserPreferences().getDateFormat(),
                        this.user.getDateOfBirth()
                )
        );
        mWeightEditText.setText(String.valueOf(this.user.getWeightInKg()));
        mHeightEditText.setText(String.valueOf(this.user.getHeightInCm()));
        mMaxHeartRateEditText.setText(String.valueOf(this.user.getMaxHRInBpm()));
        mRestHeartRateEditText.setText(String.valueOf(this.user.getMinHRInBpm()));
        mBodyMassIndexEditText.setText(String.valueOf(this.user.getBodyMassIndex()));
        mfitnessLevelEditText.setText(String.valueOf(this.user.getFitnessLevel()));
        mAvgCadenceEditText.setText(String.valueOf(this.user.getAvgCadence()));

        // Gender specific settings
        User.Gender gender = this.user.getGender();
        // Both buttons are set explicitly, so a gender matching neither value leaves both
        // unchecked.
        mGenderMale.setChecked(gender == User.Gender.MALE);
        mGenderFemale.setChecked(gender == User.Gender.FEMALE);
    }

    private void setupOnClickListener() {
        // For a guest no listener is attached, so gender clicks never reach the user object and
        // the birth date field never opens the picker.
        if (this.user.isGuestUser()) {
            Log.d(TAG, "Skipping setup of onclick listeners for guest user");
        }
        else {
            // Update gender on change
            mGenderMale.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Writes the gender into user at once, before any save; a click that leaves
                    // the button unchecked changes nothing.
                    boolean checked = ((RadioButton) view).isChecked();
                    if (checked) {
                        user.setGender(User.Gender.MALE);
                    }
                }
            });
            mGenderFemale.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    boolean checked = ((RadioButton) view).isChecked();
                    if (checked) {
                        user.setGender(User.Gender.FEMALE);
                    }
                }
            });

            // Update birth date on change
            mBirthDateEditText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showDatePickerDialog(view);
                }
            });
        }
    }

    /**
     * Opens a picker seeded with the stored birth date, not with an earlier unsaved pick. The
     * chosen date goes to the field and to selectedBirthDate only; user changes when save is
     * clicked.
     */
    public void showDatePickerDialog(View v) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(user.getDateOfBirth());
        DatePickerDialog datePickerDialog = new DatePickerDialog(this.getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // DatePicker months are zero-based like GregorianCalendar's, so they pass
                        // through unchanged: picking 5 March 1990 gives (1990, 2, 5), at midnight
                        // in the default time zone.
                        Calendar calendar = new GregorianCalendar(year, month, dayOfMonth);
                        selectedBirthDate = calendar.getTime();
                        Log.d(TAG, "Setting new birthday: " + String.valueOf(selectedBirthDate));
                        mBirthDateEditText.setText(Formatter.formatDate(
                                    user.getUserPreferences().getDateFormat(),
                                    selectedBirthDate));
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    @Override
    public void onClick(View v) {
        // A fresh task is built on every click, before the clicked view is known.
        UserSessionManager.UserProfileSyncTask profileSyncTask = new UserSessionManager.UserProfileSyncTask(this.user);
        // User clicked on save or sync button
        switch(v.getId()) {
            case R.id.profileSaveButton:
                // Log USER_PROFILE save button
                if(RunFragment.getUsbAndRufusStateLogger() != null) {
                    RunFragment.getUsbAndRufusStateLogger().logValues("gui USER_PROFILE null save_button_clicked");
                    RunFragment.getUsbAndRufusStateLogger().flush();
                }
                // Guests get the fields redrawn from the stored user, discarding what was typed;
                // nothing is saved or synced.
                if (this.user.isGuestUser()) {
                    Log.d(TAG, "Resetting values for guest user");
                    updateTextViewValues();
                    return;
                }
                // Order matters: fields are copied into user first, then user is persisted, and
                // the sync below only starts when that write worked.
                updateUserFromGUI(this.user);
                // Save profile changes in the shared preferences
                saveProfile(this.user);
                if (!lastSaveSucceeded) {
                    return;
                }
                // Sync changes with central backend
                profileSyncTask.execute(
                    this.system.getServerCallBackURL(),
                    this.system.getServerSessionId(),
                    Integer.toString(1)
                );
                // Shown before the sync finishes, and only after saveProfile succeeded.
                Toast.makeText(getContext(), R.string.profileSavedMessage, Toast.LENGTH_SHORT).show();
                break;
            case R.id.profileSyncButton:
                if (this.user.isGuestUser()) {
                    Log.d(TAG, "Resetting values for guest user");
                    updateTextViewValues();
                    return;
                }
                // Only the sync path checks connectivity; when offline, a toast is shown and no
                // task runs.
                if (isOnline()) {
                    // Log USER_PROFILE sync button
                    if(RunFragment.getUsbAndRufusStateLogger() != null) {
                        RunFragment.getUsbAndRufusStateLogger().logValues("gui USER_PROFILE null sync_button_clicked");
                        RunFragment.getUsbAndRufusStateLogger().flush();
                    }
                    // On success the fields are redrawn from user; on failure they keep their
                    // current values and only a message is shown.
                    profileSyncTask.attach(new UserSessionManager.UserProfileSyncTask.IUserProfileSyncTaskListener() {
                        @Override
                        public void onPostExecute(boolean wasSyncSuccessful) {
                            super.onPostExecute(wasSyncSuccessful);
                            if (!wasSyncSuccessful) {
                                Toast.makeText(getContext(), R.string.profileSyncFailedMessage, Toast.LENGTH_SHORT).show();
                            }
                            else {
                                updateTextViewValues();
                                Toast.makeText(getContext(), R.string.profileSyncMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    profileSyncTask.execute(
                        this.system.getServerCallBackURL(),
                        this.system.getServerSessionId(),
                        Integer.toString(2) // Sync type
                    );
                } else {
                    Toast.makeText(getContext(), R.string.activityNoNetworkConnectionToast, Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
        }
    }


    boolean isEmailValid(CharSequence email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Updates values of this object according to current GUI values
     * @param user user to set values
     */
    private void updateUserFromGUI(User user) {
        // Get data from GUI
        String firstName = mFirstNameEditText.getText().toString();
        // A name consisting only of spaces is not empty, so it is accepted as is.
        if (!firstName.isEmpty()) {
            Log.d(TAG, "Setting firstName to " + firstName);
            user.setFirstName(firstName);
        } else {
            Log.e(TAG, "User supplied empty firstName, restoring");
            mFirstNameEditText.setText(user.getFirstName());
        }
        String lastName = mLastNameEditText.getText().toString();
        if (!lastName.isEmpty()) {
            Log.d(TAG, "Setting lastName to " + lastName);
            user.setLastName(lastName);
        } else {
            Log.e(TAG, "User supplied empty lastName, restoring");
            mLastNameEditText.setText(user.getLastName());
        }

        // Gender is read again from the radio buttons even though their listeners already set it;
        // with neither checked, the user's gender stays as it was.
        if (mGenderMale.isChecked()) {
            Log.d(TAG, "Setting gender to male");
            user.setGender(User.Gender.MALE);
        }
        else if (mGenderFemale.isChecked()) {
            Log.d(TAG, "Setting gender to female");
            user.setGender(User.Gender.FEMALE);
        }

        // The birth date changes only if the picker was used since this fragment was created.
        if (this.selectedBirthDate != null) {
            Log.d(TAG, "Setting birthday to " + this.selectedBirthDate);
            user.setDateOfBirth(this.selectedBirthDate);
        }

        String weightInKg = mWeightEditText.getText().toString();
        if (!weightInKg.isEmpty()) {
            try {
                Log.d(TAG, "Setting weight to " + weightInKg);
                // Whatever parseFloat accepts is stored, e.g. "72.5" becomes 72.5; "72,5" throws
                // NumberFormatException and the field is reset to the stored weight.
                user.setWeightInKg(Float.parseFloat(weightInKg));
            } catch (NumberFormatException e) {
                Log.e(TAG, "User supplied invalid weight, restoring");
                mWeightEditText.setText(String.valueOf(user.getWeightInKg()));
            }
        } else {
            Log.e(TAG, "User supplied empty weight, restoring");
            mWeightEditText.setText(String.valueOf(user.getWeightInKg()));
        }
        String heightInCm = mHeightEditText.getText().toString();
        if (!heightInCm.isEmpty()) {
            try {
                Log.d(TAG, "Setting height to " + heightInCm);
                user.setHeightInCm(Float.parseFloat(heightInCm));
            } catch (NumberFormatException e) {
                Log.e(TAG, "User supplied invalid height, restoring");
                mHeightEditText.setText(String.valueOf(user.getHeightInCm()));
            }
        } else {
            Log.e(TAG, "User supplied empty height, restoring");
            mHeightEditText.setText(String.valueOf(user.getHeightInCm()));
        }
        String avgCadence = mAvgCadenceEditText.getText().toString();
        if (!avgCadence.isEmpty()) {
            try {
                Log.d(TAG, "Setting avgCadence to " + avgCadence);
                user.setAvgCadence(Float.parseFloat(avgCadence));
            } catch (NumberFormatException e) {
                Log.e(TAG, "User supplied invalid avgCadence, restoring");
                mAvgCadenceEditText.setText(String.valueOf(user.getAvgCadence()));
            }
        } else {
            Log.e(TAG, "User supplied empty avgCadence, restoring");
            mAvgCadenceEditText.setText(String.valueOf(user.getAvgCadence()));
        }
        String maxHrInBpm = mMaxHeartRateEditText.getText().toString();
        if (!maxHrInBpm.isEmpty()) {
            try {
                Log.d(TAG, "Setting maxHRInBpm to " + maxHrInBpm);
                // parseInt rejects decimals and surrounding spaces, so "180.5" or " 180" throws
                // and the field is reset to the stored maximum.
                user.setMaxHRInBpm(Integer.parseInt(maxHrInBpm));
            } catch (NumberFormatException e) {
                Log.e(TAG, "User supplied invalid maxHRInBpm, restoring");
                mMaxHeartRateEditText.setText(String.valueOf(user.getMaxHRInBpm()));
            }
        } else {
            Log.e(TAG, "User supplied empty maxHRInBpm, restoring");
            mMaxHeartRateEditText.setText(String.valueOf(user.getMaxHRInBpm()));
        }
        // The rest heart rate field feeds the user's minimum heart rate.
        String minHrInBpm = mRestHeartRateEditText.getText().toString();
        if (!minHrInBpm.isEmpty()) {
            try {
                Log.d(TAG, "Setting minHrInBpm to " + minHrInBpm);
                user.setMinHRInBpm(Integer.parseInt(minHrInBpm));
            } catch (NumberFormatException e) {
                Log.e(TAG, "User supplied invalid minHrInBpm, restoring");
                mRestHeartRateEditText.setText(String.valueOf(user.getMinHRInBpm()));
            }
        } else {
            Log.e(TAG, "User supplied empty minHrInBpm, restoring");
            mRestHeartRateEditText.setText(String.valueOf(user.getMinHRInBpm()));
        }
    }

    /**
     * Save the current profile values to the shared preferences
     */
    private void saveProfile(User user) {
        // The DAO is created for this user's id. A save failure is logged and recorded, so the
        // caller neither syncs nor shows the saved message.
        UserDao dao = new UserDao(getContext(), user.getUserId());
        // Cleared first, so a success flag left over from an earlier click cannot let a failed
        // save go on to sync.
        lastSaveSucceeded = false;
        try {
            dao.save(user, true);
            lastSaveSucceeded = true;
        } catch (DaoException e) {
            Log.e(TAG, "Failed to save User: " + e.getMessage());
        }
    }

    /**
     * Indicates current state of network connection:
     * True, if connection is given
     */
    private static boolean isOnline() {
        // Static, so the Context comes from RufusRegistry rather than from the fragment.
        ConnectivityManager connectivityMgr = (ConnectivityManager) RufusRegistry.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
        // No active network gives null, which counts as offline; a connection still being set up
        // counts as online.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
