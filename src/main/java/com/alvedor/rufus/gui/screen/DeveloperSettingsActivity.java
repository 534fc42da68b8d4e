/*
 * Lists the device's configuration parameters for editing and sends changed values back. onCreate
 * builds the list view with a header holding Refresh and Apply buttons, then installs a handler on
 * the session. Each update message the handler receives becomes a PreferenceTextWatcher added to
 * the shared parameter list, and the adapter is refreshed when the add reports success. Refresh
 * asks the device for every parameter, and the replies come back through the handler; Apply sends
 * only the entries marked changed. A tap on either button, and any scroll state change, first
 * hides the soft keyboard and clears focus.
 */
package com.alvedor.rufus.gui.screen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.alvedor.rufus.R;

import app.rufus.control.RufusDevice;
import app.download.FileLogger;
import app.registry.RufusRegistry;
import app.ui2.ParameterList;
import app.ui2.ParametersAdapter;
import com.alvedor.rufus.gui.customgraphicalelement.PreferenceTextWatcher;

import java.lang.ref.WeakReference;

import static app.download.FileLogger.debug;
import static app.download.FileLogger.error;

public class DeveloperSettingsActivity extends Activity implements View.OnClickListener {
    private final static String TAG = DeveloperSettingsActivity.class.getSimpleName();
    private RufusDevice configClient;
    private Handler handler;
    private ListView parameterListView;
    private ParametersAdapter parameterAdapter;
    /**
     * Static, so the handler reaches it through the class. onCreate replaces it with a new empty
     * list each time the activity is created.
     */
    private static ParameterList parameterList;

    @Override
    public void onClick(View view) {
        // These are the same steps as in the scroll listener below: hide the soft keyboard only if
        // it is accepting text, then clear focus from whichever view holds it.
        if(getCurrentFocus() != null) {
            InputMethodManager m = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if(m.isAcceptingText()) {
                m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
            }
            getCurrentFocus().clearFocus();
        }
        switch (view.getId()) {
            case R.id.buttonRefresh:
                // Request update for all parameters by sending wildcard request to robot
                configClient.getParameter("*");
                break;

            case R.id.buttonApply:
                // Send updated parameter list to robot to apply changes
                for (int i = 0; i < parameterList.size(); i++) {
                    if (parameterList.get(i).isChanged()) {
                        FileLogger.debug(TAG, "Sending parameter " + parameterList.get(i).getKey() + " (new value: " + parameterList.get(i).getValue() + ")");
                        configClient.setParameter(parameterList.get(i).getKey(), parameterList.get(i).getValue());
                    }
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parameterslist_screen);

        parameterList = new ParameterList();

        RufusRegistry registry = RufusRegistry.getInstance();
        configClient = registry.getSession();

        parameterListView = findViewById(R.id.listViewParameters);

        // Inflated with no parent and added as a list header, so the buttons scroll with the
        // parameters rather than staying fixed.
        View header = getLayoutInflater().inflate(R.layout.parameterslist_header, null,false);
        Button applyButton = header.findViewById(R.id.buttonApply);
        Button refreshButton = header.findViewById(R.id.buttonRefresh);
        refreshButton.setOnClickListener(this);
        applyButton.setOnClickListener(this);
        parameterListView.addHeaderView(header);

        parameterAdapter = new ParametersAdapter(this,parameterList);
        parameterListView.setAdapter(parameterAdapter);
        parameterListView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(getCurrentFocus() != null){
                    InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(m.isAcceptingText()) {
                        m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
                    }
                    getCurrentFocus().clearFocus();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // ParameterListView shows list of parameters received by robot and displays them
        handler = new ReconfigureHandler(this);
        // The handler is installed only after the list and adapter above exist, so an update never
        // arrives before there is a view to refresh.
        configClient.setDynamicReconfiguration(handler);
    }

    /**
     * The weak reference lets a destroyed activity be collected; messages that arrive after that
     * are dropped.
     */
    private static class ReconfigureHandler extends Handler {
        private final WeakReference<DeveloperSettingsActivity> activityRef;

        public ReconfigureHandler(DeveloperSettingsActivity activity) {
            activityRef = new WeakReference<DeveloperSettingsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DeveloperSettingsActivity activity = activityRef.get();
            if (activity != null) {
                Bundle bundle = msg.getData();
                debug(TAG, "Received new dynamic reconfigure update: ");
                String rufusParameterKey = bundle.getString("rufusParameterKey");
                String rufusParameterValue = bundle.getString("rufusParameterValue");
                String rufusParameterType = bundle.getString("rufusParameterType");
                debug(TAG, "\t\t[ " + rufusParameterKey + ", " + rufusParameterValue + ", " + rufusParameterType + " ]");

                // A null value type is only logged; the parameter is still built with it and
                // added.
                PreferenceTextWatcher.ValueType valueType = PreferenceTextWatcher.parseValueType(rufusParameterType);
                if(valueType == null) {
                    error(TAG,"Received parameter type is invalid!! Setting to null..");
                }
                PreferenceTextWatcher parameter = new PreferenceTextWatcher(valueType, rufusParameterKey, rufusParameterValue);

                // Both limit entries are optional. bundle.get serves as a presence check before
                // the value is read as a string.
                if(bundle.get("rufusParameterLowerLimit") != null) {
                    String rufusParameterLowerLimit = bundle.getString("rufusParameterLowerLimit");
                    debug(TAG, "\t\t\twith lower limit = " + rufusParameterLowerLimit);
                    parameter.setUnit(rufusParameterLowerLimit);
                }
                if(bundle.get("rufusParameterUpperLimit") != null) {
                    String rufusParameterUpperLimit = bundle.getString("rufusParameterUpperLimit");
                    debug(TAG, "\t\t\twith upper limit = " + rufusParameterUpperLimit);
                    parameter.setTitle(rufusParameterUpperLimit);
                }
                // The adapter is notified only when add returns true, so an update the list does
                // not accept leaves the view untouched.
                if(DeveloperSettingsActivity.parameterList.add(parameter)) {
                    activity.parameterAdapter.notifyDataSetChanged();
                }
            }
        }
    }

}
