/*
 * Provides a screen for driving the module's test mode and watching its replies. onCreate opens a
 * per-visit log file, wires every button to onClick, and registers a TestHandler with the IRufus
 * handle taken from RufusRegistry. onClick either forwards a single command to that handle or
 * packs the JSON assets under "cpstest" into one array and sends it as the test environments.
 * Replies arrive as Messages whose Bundle keys say what they carry. TestHandler appends them to
 * the on-screen log, writes suite and report JSON to the log file, colours the status bar and
 * keeps the last report for TestReportActivity. onDestroy unregisters the handler and closes the
 * file.
 */
package com.alvedor.rufus.gui.screen;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.alvedor.rufus.R;
import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.environment.User;
import com.alvedor.rufus.monitor.log.Logger;
import com.alvedor.rufus.rufusdriver.api.IRufus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Activity displaying menu for testing RUFUS modules.
 */
public class TestActivity extends Activity implements View.OnClickListener {

    /**
     * Opaque green and opaque red in Android's ARGB int form. Once a report parses, the status bar
     * turns green when no suite failed and red otherwise.
     */
    private static final int COLOR_TESTS_OK = 0xff00ff00;
    private static final int COLOR_TESTS_FAILED = 0xffff0000;

    /**
     * Taken from RufusRegistry in onCreate. Every button except the report button forwards to this
     * handle, and onDestroy clears the handler registered on it.
     */
    IRufus rufusHandler_;
    /**
     * Created on the UI thread in onCreate, so its handleMessage runs there and may touch views
     * directly. It also holds the last report that the report button passes on.
     */
    private TestHandler testHandler_;
    public static final String TAG = TestActivity.class
            .getSimpleName();

    /**
     * When testManual_ is unchecked, asset files whose names contain "RUFUSHumanTester" are left
     * out of the environments sent. When testMoving_ is unchecked, names containing
     * "RUFUSDevTestFixture" are left out.
     */
    private CheckBox testManual_;
    private CheckBox testMoving_;
    private Button enterTestModeBtn_;
    private Button exitTestModeBtn_;
    private Button startTestBtn_;
    private Button stopTestBtn_;
    private Button getTestSuitesBtn_;
    private Button sendTestEnvsBtn_;
    private Button showTestReportBtn_;
    private TextView logTxt_;
    private View testStatusBar_;

    /**
     * Is set to null in onDestroy, so TestHandler checks it before writing suite or report JSON.
     */
    private Logger moduleStatusLogger_;

    /**
     * Appends the given text to the log TextView
     * 
     * @param text
     *            The text to append
     */
    void appendLog(String text) {
        // Each entry gets its own line, so "> " commands and "< " replies stay separate in the
        // scrolling view.
        logTxt_.append(text + "\n");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_screen);

        com.alvedor.rufus.environment.System system = RufusRegistry.getInstance().getSystem();
        User user = system.getActiveUser();
        // The millisecond timestamp in the name gives each opening of this screen its own file
        // under the active user's application log path.
        moduleStatusLogger_ = new Logger("test_module_status_log_"
                + java.lang.System.currentTimeMillis() + ".txt");
        moduleStatusLogger_.open(
                com.alvedor.rufus.environment.System.SystemPaths
                        .getUserApplicationLogsPath(user), true);
        // A header written once, ahead of the suite and report JSON that TestHandler appends as
        // values.
        moduleStatusLogger_.logComment("timestamp json");

        testStatusBar_ = findViewById(R.id.testStatusBar);

        testManual_= (CheckBox)findViewById(R.id.testManual);
        testMoving_ = (CheckBox)findViewById(R.id.testMoving);

        // Register a click listener for the EnterTestMode button
        enterTestModeBtn_ = (Button) findViewById(R.id.testScreenEnterTestModeBtn);
        enterTestModeBtn_.setOnClickListener(this);

        // Register a click listener for the ExitTestMode button
        exitTestModeBtn_ = (Button) findViewById(R.id.testScreenExitTestModeBtn);
        exitTestModeBtn_.setOnClickListener(this);

        // Register a click listener for the StartTesting button
        startTestBtn_ = (Button) findViewById(R.id.testScreenStartTestBtn);
        startTestBtn_.setOnClickListener(this);

        // Register a click listener for the StopTesing button
        stopTestBtn_ = (Button) findViewById(R.id.testScreenStopTestBtn);
        stopTestBtn_.setOnClickListener(this);

        // Register a click listener for the GetTestSuites button
        getTestSuitesBtn_ = (Button) findViewById(R.id.testScreenGetTestSuitesBtn);
        getTestSuitesBtn_.setOnClickListener(this);

        // Register a click listener for the SendTestEnvs button
        sendTestEnvsBtn_ = (Button) findViewById(R.id.testScreenSendTestEnvsBtn);
        sendTestEnvsBtn_.setOnClickListener(this);

        // Register a click listener for the ShowTestReport button
        showTestReportBtn_ = (Button) findViewById(R.id.testShowReport);
        showTestReportBtn_.setOnClickListener(this);

        // Prepare TextView for scrolling
        logTxt_ = (TextView) findViewById(R.id.testScreenLogTxt);
        logTxt_.setMovementMethod(new ScrollingMovementMethod());

        // Get the handler for talking with module
        testHandler_ = new TestHandler();
        // The handler is built first and then handed to the handle, so replies to the commands
        // sent from onClick have somewhere to land.
        rufusHandler_ = RufusRegistry.getInstance().getRufusHandle();
        rufusHandler_.setTestHandler(testHandler_);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registers null so that no further replies are delivered to a destroyed screen.
        rufusHandler_.setTestHandler(null);
        if (moduleStatusLogger_ != null) {
            moduleStatusLogger_.close();
            moduleStatusLogger_ = null;
        }
    }

    /**
     * Method for converting an InputStream into a String. On a read error
     * the text read so far is returned. The stream is closed afterwards.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            // readLine drops each line terminator and '\n' is appended instead. For example,
            // "a\r\nb" comes back as "a\nb\n".
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The given stream is closed on every path, including after a read error, so
                // callers must not use it again.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.testScreenSendTestEnvsBtn:
            appendLog("> Sending test envs");

            AssetManager am = getAssets();

            appendLog("> Assembling TestEnvironments in array");
            try {
                JSONArray packedJson = new JSONArray();
                // The names are relative to the "cpstest" folder, hence the prefix added below.
                // Each file must hold a single JSON object.
                String[] fileNames = am.list("cpstest");
                for (String fileName : fileNames) {
                    // Applies the two checkbox filters. With both boxes unchecked, a file named
                    // "RUFUSHumanTester_x.json" or "RUFUSDevTestFixture_y.json" is skipped.
                    if (!this.testMoving_.isChecked()) {
                        if (fileName.contains("RUFUSDevTestFixture"))
                            continue;
                    }
                    if (!this.testManual_.isChecked()) {
                        if (fileName.contains("RUFUSHumanTester"))
                            continue;
                    }
                    String finalName = "cpstest/" + fileName;
                    appendLog("> Adding " + finalName);
                    InputStream is = am.open(finalName);
                    String jsonData = convertStreamToString(is);
                    // A read or parse failure in any one file jumps to the catch blocks, so the
                    // whole batch is dropped and nothing is sent.
                    JSONObject json = new JSONObject(jsonData);
                    packedJson.put(json);
                }
                appendLog("> Sending TestEnvironments");
                // All objects go in one call as a single array string. For example, two files give
                // "[{...},{...}]".
                rufusHandler_.sendTestEnvironmentsData(packedJson.toString());
            } catch (IOException e) {
                Log.e(TAG, "Failed to read JSON environment files: " + e.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            break;
        case R.id.testShowReport:
            Intent testReportIntent = new Intent(getBaseContext(), TestReportActivity.class);
            // Passes the latest report the handler received. This is null until a report message
            // has arrived.
            testReportIntent.putExtra("TEST_REPORT_DATA", testHandler_.testReportData_);
            startActivity(testReportIntent);
            break;
        case R.id.testScreenEnterTestModeBtn:
            appendLog("> Sending enter test mode cmd");
            rufusHandler_.sendEnterTestModeCmd();
            break;
        case R.id.testScreenGetTestSuitesBtn:
            appendLog("> Sending get testsuites cmd");
            rufusHandler_.sendGetTestSuitesCmd();
            break;
        case R.id.testScreenStartTestBtn:
            appendLog("> Sending start test cmd");
            rufusHandler_.sendStartTestingCmd();
            break;
        case R.id.testScreenStopTestBtn:
            appendLog("> Sending stop test cmd");
            rufusHandler_.sendStopTestingCmd();
            break;
        case R.id.testScreenExitTestModeBtn:
            appendLog("> Sending exit test mode cmd");
            rufusHandler_.sendExitTestModeCmd();
            break;

        default:
            break;
        }
    }

    /**
     * The handler for receiving test messages from the Rufus handle
     * 
     */
    private class TestHandler extends Handler {
        /**
         * Each field keeps the last value received and is overwritten by the next message carrying
         * its key.
         */
        int mode_;
        int cmdResult_;
        String testSuiteData_;
        String testReportData_;
        String testMsgData_;

        @Override
        public void handleMessage(Message msg) {
            // The keys are checked independently, so one message may carry several. They are
            // handled in the order mode, result, suite data, report, text message.
            Bundle b = msg.getData();
            if (b.containsKey("testMode")) {
                mode_ = b.getInt("testMode");
                appendLog("< Got test mode: " + mode_);
            }
            if (b.containsKey("testCmdResult")) {
                cmdResult_ = b.getInt("testCmdResult");
                appendLog("< Got command result: " + cmdResult_);
            }
            if (b.containsKey("testTestSuiteData")) {
                testSuiteData_ = b.getString("testTestSuiteData");
                appendLog("< Got test suite data: " + testSuiteData_);
                if (moduleStatusLogger_ != null) {
                    moduleStatusLogger_.logValues(testSuiteData_);
                }
            }
            if (b.containsKey("testTestReportData")
                    || b.containsKey("testSelfTestReportData")) {
                // When both report keys are present, the normal test report is used and the
                // self-test report is ignored.
                if (b.containsKey("testTestReportData")) {
                    testReportData_ = b.getString("testTestReportData");
                    appendLog("< Got test report data: " + testReportData_);
                } else if (b.containsKey("testSelfTestReportData")) {
                    testReportData_ = b.getString("testSelfTestReportData");
                    appendLog("< Got selftest report data: "
                            + testReportData_);
                }
                if (moduleStatusLogger_ != null) {
                    moduleStatusLogger_.logValues(testReportData_);
                }

                // Enable button for opening the report in new activity
                // and switch the status bar to indicate result of the testing
                // process
                showTestReportBtn_.setEnabled(true);

                try {
                    JSONObject jResults = new JSONObject(testReportData_);
                    JSONArray jTestSuites = jResults
                            .getJSONArray("test_suites");

                    boolean allTestsCorrect = true;

                    // A single failed suite is enough for red. For example, suites with
                    // was_successful true and false give red, while an empty "test_suites" array
                    // keeps allTestsCorrect true and gives green. A missing "test_suites" or
                    // "was_successful" throws, leaving the colour as it was.
                    for (int counter = 0; counter < jTestSuites.length(); counter++) {
                        JSONObject jTestSuite = jTestSuites.getJSONObject(counter);
                        boolean wasSuccessful = jTestSuite.getBoolean("was_successful");
                        if (!wasSuccessful) {
                            allTestsCorrect = false;
                        }
                    }

                    if (allTestsCorrect) {
                        testStatusBar_.setBackgroundColor(COLOR_TESTS_OK);
                    } else {
                        testStatusBar_.setBackgroundColor(COLOR_TESTS_FAILED);
                    }
                } catch (JSONException e) {
                    Log.e(TAG,
                            "Failed to parse TestReport JSON: " + e.getMessage());
                }
            }
            if (b.containsKey("testMsgData")) {
                testMsgData_ = b.getString("testMsgData");
                appendLog("< Got test msg: " + testMsgData_);
                try {
                    // Only the "msg" field is used and is shown as a long toast. A reply without
                    // it, or one that fails to parse, is noted in the log instead.
                    JSONObject jMsg = new JSONObject(testMsgData_);
                    if (jMsg.has("msg")) {
                        Toast.makeText(TestActivity.this,
                                jMsg.getString("msg"),
                                Toast.LENGTH_LONG).show();
                    } else {
                        appendLog("< JSON is missing field `msg'");
                    }
                } catch (JSONException e) {
                    appendLog("< JSON parse error");
                }
            }
        }
    }

}
