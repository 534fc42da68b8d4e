/*
 * Shows a test report, handed over as the JSON string extra "TEST_REPORT_DATA", as an expandable
 * list. The groups are the entries of "test_suites" and the children are the entries of each
 * suite's "test_cases". Each row shows a name and a green or red result bar. The activity finishes
 * at once when there are no extras or when the report or its "test_suites" array cannot be parsed.
 * The adapter reads the JSON afresh on every call and logs read errors. Those errors yield a null
 * item, a zero child count, or a row left as inflated or recycled.
 */
package com.alvedor.rufus.gui.screen;

import android.app.Activity;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alvedor.rufus.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestReportActivity extends Activity {

    /**
     * Opaque red and opaque green in ARGB form, used for each suite's and test case's status bar.
     */
    private static final int COLOR_TEST_FAILED = 0xffff0000;
    private static final int COLOR_TEST_OK = 0xff00ff00;

    static final int RESULT_ALL_TESTS_OK = 1;
    static final int RESULT_NOT_ALL_TESTS_OK = 2;

    public static final String TAG = TestReportActivity.class.getSimpleName();

    private ExpandableListView resultsList_;
    private TestSuitesExpandableListAdapter testSuitesExpandableListAdapter_;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testreport_screen);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String testReportData = extras.getString("TEST_REPORT_DATA");

            try {
                // Any JSONException here, such as a missing "test_suites", ends the activity
                // before a list or adapter is set up.
                JSONObject jTestReport = new JSONObject(testReportData);
                JSONArray jTestSuites = jTestReport.getJSONArray("test_suites");

                resultsList_ = findViewById(R.id.testReportResultsList);
                testSuitesExpandableListAdapter_ = new TestSuitesExpandableListAdapter(
                        jTestSuites);
                resultsList_.setAdapter(testSuitesExpandableListAdapter_);

            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse JSON: " + e.getMessage());
                finish();
            }
        } else {
            Log.e(TAG, "Missing TEST_REPORT_DATA");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //
    //  The TestSuites Expandable List Adapter
    //

    private class TestSuitesExpandableListAdapter extends
            BaseExpandableListAdapter {
        /**
         * Indexed directly by list position on every adapter call; nothing is cached.
         */
        private JSONArray jTestSuites_;

        public TestSuitesExpandableListAdapter(JSONArray jTestSuites) {
            jTestSuites_ = jTestSuites;
        }

        @Override
        public Object getChild(int listPosition, int expandedListPosition) {
            // Returns null when the suite, its "test_cases" array or the index cannot be read.
            // getChildView then leaves the row unfilled.
            JSONObject jTestCase = null;
            try {
                jTestCase = jTestSuites_.getJSONObject(listPosition)
                        .getJSONArray("test_cases")
                        .getJSONObject(expandedListPosition);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to get child: " + e.getMessage());
            }
            return jTestCase;
        }

        @Override

        public long getChildId(int listPosition, int expandedListPosition) {
            // The position within the group is used as the id, so children of different groups
            // share ids. hasStableIds returns false accordingly.
            return expandedListPosition;
        }

        @Override
        public View getChildView(int listPosition, int expandedListPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            final JSONObject jTestCase = (JSONObject) getChild(listPosition,
                    expandedListPosition);

            // A recycled row is reused, and a new one is inflated only when none is supplied.
            if (convertView == null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                convertView = layoutInflater.inflate(
                        R.layout.testreport_testcase_item, null);
            }

            if (jTestCase != null) {

                try {

                    // For example, name "login" with three conditions reads "login (3
                    // conditions)". A missing "name", "conditions" or "was_successful" throws
                    // before the status colour is set.
                    final String testCaseName = jTestCase.getString("name");

                    TextView testCaseNameTxtView = (TextView) convertView
                            .findViewById(R.id.testCaseName);
                    testCaseNameTxtView.setText(
                            testCaseName + " ("
                                    + jTestCase.getJSONArray("conditions").length() + " conditions)");

                    boolean wasSuccessful = jTestCase
                            .getBoolean("was_successful");

                    // Set the color according to the result
                    final int color = (wasSuccessful) ? COLOR_TEST_OK
                            : COLOR_TEST_FAILED;
                    final View testCaseStatus = convertView
                            .findViewById(R.id.testCaseStatus);
                    testCaseStatus.setBackgroundColor(color);

                } catch (JSONException e) {
                    Log.e(TAG,
                            "Failed to parse JSON for Testsuite: " + e.getMessage());
                }
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int listPosition,
                                         int expandedListPosition) {
            return true;
        }

        @Override
        public int getChildrenCount(int listPosition) {
            // Stays 0 when the suite or its "test_cases" array cannot be read.
            int numTestCases = 0;
            try {
                numTestCases = jTestSuites_.getJSONObject(listPosition)
                        .getJSONArray("test_cases").length();
            } catch (JSONException e) {
                Log.e(TAG, "Failed to get children count: " + e.getMessage());
            }
            return numTestCases;
        }

        @Override
        public Object getGroup(int listPosition) {
            JSONObject jTestSuite = null;
            try {
                jTestSuite = jTestSuites_.getJSONObject(listPosition);

            } catch (JSONException e) {
                Log.e(TAG, "Failed to get group: " + e.getMessage());
            }

            return jTestSuite;
        }

        @Override
        public int getGroupCount() {
            // One group per entry of "test_suites".
            return jTestSuites_.length();
        }

        @Override
        public long getGroupId(int listPosition) {
            return listPosition;
        }

        @Override
        public View getGroupView(int listPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            final JSONObject jTestSuite = (JSONObject) getGroup(listPosition);

            if (convertView == null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                convertView = layoutInflater.inflate(
                        R.layout.testreport_testsuite_item, null);
            }

            if (jTestSuite != null) {

                try {
                    // The colour is set before the name is read, so a suite without "name" still
                    // shows its result. A suite without "was_successful" gets neither colour nor
                    // name.
                    boolean wasSuccessful = jTestSuite
                            .getBoolean("was_successful");

                    // Set the color according to the result
                    final int color = (wasSuccessful) ? COLOR_TEST_OK
                            : COLOR_TEST_FAILED;
                    final View testSuiteStatus = convertView
                            .findViewById(R.id.testSuiteStatus);
                    testSuiteStatus.setBackgroundColor(color);

                    final String testSuiteName = jTestSuite.getString("name");

                    TextView testSuiteNameTxtView = (TextView) convertView
                            .findViewById(R.id.testSuiteName);
                    testSuiteNameTxtView.setText(testSuiteName);

                } catch (JSONException e) {
                    Log.e(TAG,
                            "Failed to parse JSON for testSuite: " + e.getMessage());
                }
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positional, so the list must not treat them as identifying items across data
            // changes.
            return false;
        }
    }
}
