/*
 * Edits the current user's profile in a form and saves or syncs it. onCreateView caches the
 * fields, makes the id and email fields read-only, routes both buttons to onClick and takes the
 * connection and user from RufusRegistry. For non-guest users only, it also makes the birth date
 * field open a date picker. onResume fills the form from the user. Save copies valid form values
 * into the user, writes them to preferences and starts a UserSyncTask with action 1. Sync starts
 * one with action 2 and a listener that refills the form on success. Guests get the form reset
 * instead of either action.
 */
package activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alvedor.rufus.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import app.download.FileLogger;
import app.io.PreferencesException;
import app.network.UserSyncTask;
import app.prefs.UserProfilePrefs;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.settings.UserProfile;
import app.timing.TimeFormat;

public class UserProfileFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = UserProfileFragment.class.getSimpleName();

    private EditText customerIdEdit;
    private EditText emailEdit;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private RadioGroup genderGroup;
    private EditText birthDateEdit;
    private EditText weightEdit;
    private EditText heightEdit;
    private EditText maxHeartRateEdit;
    private EditText restHeartRateEdit;
    private EditText bodyMassIndexEdit;
    private EditText fitnessLevelEdit;
    private EditText avgCadenceEdit;

    /**
     * Set in onCreateView and read by the other methods, so none of them may run before the view
     * is created.
     */
    UserProfile user;
    /**
     * Holds the date picked in the dialog but not yet saved. readFormIntoUser copies it into the
     * user only when it is non-null, so an untouched field leaves the birth date as it was.
     */
    private Date birthday;
    private DeviceConnection dataSource;

    /**
     * Uses the application-wide context from RufusRegistry rather than the fragment's, so it does
     * not depend on the fragment being attached. A missing connectivity service or no active
     * network gives false. A network that is still connecting counts as available.
     */
    private static boolean isNetworkAvailable() {
        Context context = RufusRegistry.getContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Listener for the online sync action only. On success the form is refilled from user before
     * the toast. On failure the form keeps what it was showing.
     */
    private void onSyncResult(UserSyncTask.SyncResult result) {
        Context context = getContext();
        int msg;
        if (!result.isSuccess()) {
            msg = R.string.profileSyncFailedMessage;
        } else {
            msg = R.string.profileSyncMessage;
            populateFields();
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * DatePickerDialog reports months counted from 0, the same base GregorianCalendar expects, so
     * no shift is needed: 15 March 1990 arrives as (1990, 2, 15). The choice is only held in
     * birthday and shown in the field until save.
     */
    private void onBirthdaySet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        birthday = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
        FileLogger.debug(TAG, "Setting new birthday: " + birthday);
        birthDateEdit.setText(TimeFormat.formatDate(user.getPreferences().getDateFormat(), birthday));
    }

    private void saveUser(UserProfile usr) {
        writeUser(usr);
    }

    /**
     * Stores the profile in preferences keyed by the user's id. A PreferencesException is logged
     * and turned into false, which makes onClick stop before the saved toast and the sync task.
     */
    private boolean writeUser(UserProfile usr) {
        UserProfilePrefs sharedPrefs = new UserProfilePrefs(getContext(), usr.getUserId());
        try {
            sharedPrefs.write(usr, true);
            return true;
        } catch (PreferencesException e) {
            FileLogger.error(TAG, "Failed to save User: " + e.getMessage());
            return false;
        }
    }

    /**
     * Must run after user is assigned. Guests get no click listener, so their birth date field
     * never opens the picker.
     */
    private void setupListeners() {
        if (user.isGuest()) {
            FileLogger.debug(TAG, "Skipping setup of onclick listeners for guest user");
            return;
        }
        birthDateEdit.setOnClickListener(this::showBirthdayPicker);
    }

    /**
     * Copies the form into usr field by field and never aborts. An empty name keeps the old name,
     * and an empty or unparseable number keeps the old value; in each case the old value is
     * written back into the field. Body mass index and fitness level are shown by populateFields
     * but not read here.
     */
    private void readFormIntoUser(UserProfile usr) {
        String firstname = firstNameEdit.getText().toString();
        if (!firstname.isEmpty()) {
            FileLogger.debug(TAG, "Setting firstName to " + firstname);
            usr.setFirstName(firstname);
        } else {
            FileLogger.error(TAG, "User supplied empty firstName, restoring");
            firstNameEdit.setText(usr.getFirstName());
        }

        String lastname = lastNameEdit.getText().toString();
        if (!lastname.isEmpty()) {
            FileLogger.debug(TAG, "Setting lastName to " + lastname);
            usr.setLastName(lastname);
        } else {
            FileLogger.error(TAG, "User supplied empty lastName, restoring");
            lastNameEdit.setText(usr.getLastName());
        }

        // With no button checked the id is -1, which matches neither case, so the gender stays
        // unchanged.
        switch (genderGroup.getCheckedRadioButtonId()) {
            case R.id.genderFemale:
                FileLogger.debug(TAG, "Setting gender to female");
                usr.setGender(UserProfile.Gender.FEMALE);
                break;
            case R.id.genderMale:
                FileLogger.debug(TAG, "Setting gender to male");
                usr.setGender(UserProfile.Gender.MALE);
                break;
        }

        if (birthday != null) {
            FileLogger.debug(TAG, "Setting birthday to " + birthday);
            usr.setBirthDate(birthday);
        }

        String weight = weightEdit.getText().toString();
        try {
            if (weight.isEmpty()) {
                FileLogger.error(TAG, "User supplied empty weight, restoring");
                weightEdit.setText(String.valueOf(usr.getWeight()));
            } else {
                FileLogger.debug(TAG, "Setting weight to " + weight);
                usr.setWeight(Float.parseFloat(weight));
            }
        } catch (NumberFormatException e) {
            // For example, a weight typed as 7o fails Float.parseFloat, so the stored weight, say
            // 70.0, is written back into the field.
            FileLogger.error(TAG, "User supplied invalid weight, restoring");
            weightEdit.setText(String.valueOf(usr.getWeight()));
        }

        String height = heightEdit.getText().toString();
        try {
            if (height.isEmpty()) {
                FileLogger.error(TAG, "User supplied empty height, restoring");
                heightEdit.setText(String.valueOf(usr.getHeight()));
            } else {
                FileLogger.debug(TAG, "Setting height to " + height);
                usr.setHeight(Float.parseFloat(height));
            }
        } catch (NumberFormatException e) {
            FileLogger.error(TAG, "User supplied invalid height, restoring");
            heightEdit.setText(String.valueOf(usr.getHeight()));
        }

        String avgCadence = avgCadenceEdit.getText().toString();
        try {
            if (avgCadence.isEmpty()) {
                FileLogger.error(TAG, "User supplied empty avgCadence, restoring");
                avgCadenceEdit.setText(String.valueOf(usr.getAvgCadence()));
            } else {
                FileLogger.debug(TAG, "Setting avgCadence to " + avgCadence);
                usr.setAvgCadence(Float.parseFloat(avgCadence));
            }
        } catch (NumberFormatException e) {
            FileLogger.error(TAG, "User supplied invalid avgCadence, restoring");
            avgCadenceEdit.setText(String.valueOf(usr.getAvgCadence()));
        }

        String maxHr = maxHeartRateEdit.getText().toString();
        try {
            if (maxHr.isEmpty()) {
                FileLogger.error(TAG, "User supplied empty maxHRInBpm, restoring");
                maxHeartRateEdit.setText(String.valueOf(usr.getMaxHeartRate()));
            } else {
                FileLogger.debug(TAG, "Setting maxHRInBpm to " + maxHr);
                // Heart rates are parsed as integers, so a decimal entry such as 72.5 is rejected
                // and restored, unlike weight, height and cadence.
                usr.setMaxHeartRate(Integer.parseInt(maxHr));
            }
        } catch (NumberFormatException e) {
            FileLogger.error(TAG, "User supplied invalid maxHRInBpm, restoring");
            maxHeartRateEdit.setText(String.valueOf(usr.getMaxHeartRate()));
        }

        String minHr = restHeartRateEdit.getText().toString();
        try {
            if (minHr.isEmpty()) {
                FileLogger.error(TAG, "User supplied empty minHrInBpm, restoring");
                restHeartRateEdit.setText(String.valueOf(usr.getRestingHeartRate()));
            } else {
                FileLogger.debug(TAG, "Setting minHrInBpm to " + minHr);
                usr.setRestingHeartRate(Integer.parseInt(minHr));
            }
        } catch (NumberFormatException e) {
            FileLogger.error(TAG, "User supplied invalid minHrInBpm, restoring");
            restHeartRateEdit.setText(String.valueOf(usr.getRestingHeartRate()));
        }
    }

    /**
     * Overwrites every field from user and discards unsaved edits. It is called on resume, after a
     * successful sync and when a guest presses either button.
     */
    private void populateFields() {
        customerIdEdit.setText(String.valueOf(user.getUserId()));
        emailEdit.setText(user.getEmail());
        firstNameEdit.setText(user.getFirstName());
        lastNameEdit.setText(user.getLastName());
        birthDateEdit.setText(TimeFormat.formatDate(user.getPreferences().getDateFormat(), user.getBirthDate()));
        weightEdit.setText(String.valueOf(user.getWeight()));
        heightEdit.setText(String.valueOf(user.getHeight()));
        maxHeartRateEdit.setText(String.valueOf(user.getMaxHeartRate()));
        restHeartRateEdit.setText(String.valueOf(user.getRestingHeartRate()));
        bodyMassIndexEdit.setText(String.valueOf(user.getBodyMassIndex()));
        fitnessLevelEdit.setText(String.valueOf(user.getFitnessLevel()));
        avgCadenceEdit.setText(String.valueOf(user.getAvgCadence()));
        UserProfile.Gender gender = user.getGender();
        // Gender values other than MALE and FEMALE leave the radio group's current selection in
        // place.
        switch (gender) {
            case MALE:
                genderGroup.check(R.id.genderMale);
                break;
            case FEMALE:
                genderGroup.check(R.id.genderFemale);
                break;
        }
    }

    /**
     * Only the save and sync buttons register this listener. Any path that reaches the end starts
     * a UserSyncTask with the server URL, session id and action code. listener stays null except
     * for an online sync.
     */
    @Override
    public void onClick(View v) {
        UserSyncTask.SyncListener listener = null;
        int action = 0;
        switch (v.getId()) {
            case R.id.profileSaveButton:
                // The state log is optional. When present, the click is recorded and flushed at
                // once rather than left buffered.
                if(RunTabFragment.getStateLog() != null){
                    RunTabFragment.getStateLog().writeTimestampedLine("gui USER_PROFILE null save_button_clicked");
                    RunTabFragment.getStateLog().flush();
                }

                // Guests cannot save: the form is refilled from the unchanged profile and no task
                // starts.
                if (user.isGuest()) {
                    FileLogger.debug(TAG, "Resetting values for guest user");
                    populateFields();
                    return;
                }
                // The in-memory user is updated before the write, so it holds the new values even
                // if writing then fails.
                readFormIntoUser(user);
                if (!writeUser(user)) {
                    return;
                }
                Toast.makeText(getContext(), R.string.profileSavedMessage, Toast.LENGTH_SHORT).show();
                action = 1;
                break;
            case R.id.profileSyncButton:
                if (user.isGuest()) {
                    FileLogger.debug(TAG, "Resetting values for guest user");
                    populateFields();
                    return;
                }
                if (!isNetworkAvailable()) {
                    Toast.makeText(getContext(), R.string.activityNoNetworkConnectionToast, Toast.LENGTH_SHORT).show();
                    // the task still runs, with action 0 and no listener
                    break;
                }
                if(RunTabFragment.getStateLog() != null){
                    RunTabFragment.getStateLog().writeTimestampedLine("gui USER_PROFILE null sync_button_clicked");
                    RunTabFragment.getStateLog().flush();
                }
                listener = this::onSyncResult;
                action = 2;
        }
        new UserSyncTask(user, listener).execute(
                dataSource.getServerUrl(),
                dataSource.getServerSessionId(),
                Integer.toString(action)
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mainscreen_tab_userprofile, container, false);
        customerIdEdit = view.findViewById(R.id.usercustomerIdEditText);
        emailEdit = view.findViewById(R.id.emailEditText);
        firstNameEdit = view.findViewById(R.id.firstNameEditText);
        lastNameEdit = view.findViewById(R.id.lastNameEditText);
        genderGroup = view.findViewById(R.id.genderGroup);
        birthDateEdit = view.findViewById(R.id.birthDateTextView);
        weightEdit = view.findViewById(R.id.weightEditText);
        heightEdit = view.findViewById(R.id.heightEditText);
        maxHeartRateEdit = view.findViewById(R.id.maximumHeartRateEditText);
        restHeartRateEdit = view.findViewById(R.id.restHeartRateEditText);
        bodyMassIndexEdit = view.findViewById(R.id.bodyMassIndexLabelEditText);
        fitnessLevelEdit = view.findViewById(R.id.fitnessLevelValueEditText);
        avgCadenceEdit = view.findViewById(R.id.avgCadenceEditText);

        // Id and email are display-only; readFormIntoUser never reads them.
        customerIdEdit.setEnabled(false);
        emailEdit.setEnabled(false);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireActivity(),
                R.array.formatDate, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        adapter = ArrayAdapter.createFromResource(requireActivity(),
                R.array.language, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        adapter = ArrayAdapter.createFromResource(requireActivity(),
                R.array.metricUnits, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        view.findViewById(R.id.profileSaveButton).setOnClickListener(this);
        view.findViewById(R.id.profileSyncButton).setOnClickListener(this);

        // Connection and user are taken once per view creation. The sync task later reads the
        // server URL and session id from the same connection.
        dataSource = RufusRegistry.getInstance().getConnection();
        user = dataSource.getUser();

        setupListeners();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        populateFields();
    }

    /**
     * Opens the picker on the user's stored birth date, not on a date picked earlier and still
     * unsaved in birthday. Calendar.setTime needs a non-null date, so the user must have a birth
     * date set.
     */
    public void showBirthdayPicker(View v) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(user.getBirthDate());
        DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(), this::onBirthdaySet,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }
}
