package activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.alvedor.rufus.R;
import com.alvedor.rufus.gui.screen.MainActivity;

import app.data.GpxRoute;
import app.download.FileLogger;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.settings.UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 *
 * List fragment showing an overview of all stored GPX routes of the active user.
 *
 * (1) The list shows the route files found in the user's routes directory.
 *
 * (2) A loader reads the content of the directory in a background thread.
 *
 * (3) Uses a custom class that extends Android's built-in ArrayAdapter.
 *
 * (4) Uses a custom loader class which reads the routes of the directory.
 */
public class RoutesTabFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<GpxRoute>>, View.OnClickListener, Refreshable  {
    private static final String TAG = RoutesTabFragment.class.getSimpleName();
    private View rootView;
    /**
     * Static because the static RouteAdapter reads them. onCreateView sets both, and the last
     * fragment to create its view sets them for every adapter. Until then both are 0, which as a
     * color int is fully transparent.
     */
    private static int evenRowColor = 0;
    private static int oddRowColor;
    private LinearLayout applyButton;
    private LinearLayout deleteButton;
    private RouteAdapter adapter;
    private List<GpxRoute> routes;

    /**
     *
     * (2.1) Creates the loader for the route list.
     *
     * @param id loader ID
     * @param args arguments to the loader, not used.
     * @return the loader we created.
     */
    @Override
    public Loader<List<GpxRoute>> onCreateLoader(int id, Bundle args) {
        // We're using our own loader that caches the route list internally.
        return new RouteLoader(getActivity());
    }

    /**
     *
     * (2.2) Clears the list when the loader is reset.
     *
     * @param loader the loader to act on.
     */
    @Override
    public void onLoaderReset(Loader<List<GpxRoute>> loader) {
        // Passing null clears the rows and adds nothing.
        adapter.replaceRoutes(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // 'v' is the view of the row in which the click took place
        CheckBox checkBox = v.findViewById(R.id.routeItemCheckBox);
        // The selection is stored on the route, not only on the recycled row view, because getView
        // restores the check box from isModified(). Rows without this check box toggle nothing.
        if (checkBox != null) {
            checkBox.setChecked(!checkBox.isChecked());
            adapter.getItem(position).setModified(checkBox.isChecked());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ArrayAdapter keeps this list as its backing store, so clear() and addAll() in
        // replaceRoutes also change this field.
        routes = new ArrayList<>();

        // Create our custom adapter and set it as the "delegate" for showing its contents.
        adapter = new RouteAdapter(getActivity(), routes);
        setListAdapter(adapter);
        // start the loader
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) requireActivity()).addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) requireActivity()).removeListener(this);
    }

    /**
     * Called by MainActivity when the user's data has synced: the routes are read again.
     */
    @Override
    public void refresh() {
        getLoaderManager().getLoader(1).onContentChanged();
    }

    @Override
    public void onClick(View v) {
        // Exactly one selected route is executed. Zero or several selected routes only log an
        // error and show a dialog.
        if (v == applyButton) {
            int selected = 0;
            GpxRoute selectedRoute = null;
            for(int i = 0; i < adapter.getCount(); i++) {
                GpxRoute route = adapter.getItem(i);
                if (route.isModified()) {
                    selected++;
                    selectedRoute = route;
                }
            }
            // selected == 1 guarantees the loop assigned selectedRoute, so it is not null here.
            if (selected == 1) {
                selectedRoute.startTransfer();
            } else if (selected == 0) {
                FileLogger.error(TAG, "No route selected for execution!");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Please select a route!");
                // The handler body is empty, so the button adds no action of its own.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                FileLogger.error(TAG, "Too many routes selected for execution!");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Please select only one route!");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        } else if (v == deleteButton) {
            // Kept routes are collected into a new list and swapped in afterwards. Removing
            // entries from the adapter inside this loop would shift the indices and skip rows.
            List<GpxRoute> pruned = new ArrayList<>();
            for(int i = 0; i < adapter.getCount(); i++) {
                GpxRoute route = adapter.getItem(i);
                if (route.isModified()) {
                    route.upload();
                } else {
                    pruned.add(route);
                }
            }
            // pruned is a new list, not the adapter's backing list. If the backing list were
            // passed, clear() in replaceRoutes would empty it before addAll, and the list would
            // end up empty.
            adapter.replaceRoutes(pruned);
        }
    }

    /**
     *
     * Initialize the fragment's user interface.
     *
     * @param inflater the inflater for the layout
     * @param container the activity's container
     * @param savedInstanceState the state of the activity when it was saved before being stopped.
     * @return the view to be used as the user interface for this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mainscreen_tab_routes, container, false);

        applyButton = rootView.findViewById(R.id.routesApplyButton);
        applyButton.setOnClickListener(this);
        deleteButton = rootView.findViewById(R.id.routesDeleteButton);
        deleteButton.setOnClickListener(this);

        ListView listView = rootView.findViewById(android.R.id.list);
        oddRowColor = ContextCompat.getColor(getActivity(), R.color.rufus_table_odd_row);
        evenRowColor = ContextCompat.getColor(getActivity(), R.color.rufus_table_even_row);
        return rootView;
    }

    /**
     * Shows the routes produced by the loader.
     *
     * @param loader the loader to act on.
     * @param data the data produced by the indicated loader.
     */
    @Override
    public void onLoadFinished(Loader<List<GpxRoute>> loader, List<GpxRoute> data) {
        // addAll copies the elements into the adapter's own list. Clearing the adapter later
        // leaves the loader's cached list intact.
        adapter.replaceRoutes(data);
    }

    /**
     *
     * (3) Custom class that extends Android's built-in ArrayAdapter, which enables the presentation of the route list.
     *
     */
    public static class RouteAdapter extends ArrayAdapter<GpxRoute> {
        private final LayoutInflater inflater;

        public RouteAdapter(Context context, List<GpxRoute> routes) {
            // Rows are inflated from routes_list_item in getView, not from the layout passed here.
            super(context, R.layout.user_activities_list_item, routes);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces the shown routes by the given list.
         *
         * @param routes the new routes; null leaves the list empty.
         */
        public void replaceRoutes(List<GpxRoute> routes) {
            // Inform the adapter about the new data.
            clear();
            if (routes != null) {
                addAll(routes);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // Recycled row views are reused, so every field, including the check box, is set on
            // each call. Otherwise a recycled row would show the previous route's values.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.routes_list_item, container, false);
            }

            GpxRoute route = getItem(position);

            CheckBox checkBox = convertView.findViewById(R.id.routeItemCheckBox);
            checkBox.setChecked(route.isModified());
            TextView textView = convertView.findViewById(R.id.routesItemName);
            textView.setText(route.getName());
            textView = convertView.findViewById(R.id.routesItemStart);
            textView.setText(route.getStart());
            textView = convertView.findViewById(R.id.routesItemEnd);
            textView.setText(route.getEnd());
            textView = convertView.findViewById(R.id.routesItemLength);
            // Length has two decimals in the default locale, e.g. 12.3456 gives "12.35" (or
            // "12,35" with a comma locale). Elevation values are rounded to whole numbers, e.g.
            // 123.6 gives "124".
            textView.setText(String.format(Locale.getDefault(), "%.2f", route.getLength()));
            textView = convertView.findViewById(R.id.routesItemMaxElevation);
            textView.setText(String.format(Locale.getDefault(), "%.0f", route.getMaxElevation()));
            textView = convertView.findViewById(R.id.routesItemMinElevation);
            textView.setText(String.format(Locale.getDefault(), "%.0f", route.getMinElevation()));
            textView = convertView.findViewById(R.id.routesItemElevationGain);
            textView.setText(String.format(Locale.getDefault(), "%.0f", route.getElevationGain()));

            // Colors alternate by position: rows 0, 2, 4 use the even color and rows 1, 3, 5 the
            // odd color.
            int color = (position % 2 == 0) ? evenRowColor : oddRowColor;
            View row = convertView.findViewById(R.id.routeRow);
            row.setBackgroundColor(color);

            return convertView;
        }
    }

    /**
     *
     * (4) Custom loader class which reads the routes in a background thread and caches the result.
     *
     */
    public static class RouteLoader extends AsyncTaskLoader<List<GpxRoute>> {

        /**
         * Null means no load has completed yet, so onStartLoading() has nothing to redeliver.
         */
        List<GpxRoute> routes; // cached list of GPX routes

        public RouteLoader(Context context) {
            super(context);
        }

        /*
         * Stores the loaded routes and passes them on while the loader is started.
         */
        @Override
        public void deliverResult(List<GpxRoute> routes) {
            if (isReset()) {
                // The loader has been reset; invalidate the data
                this.routes = null;
            }
            // The cache is updated on every delivery so that onStartLoading() can hand the latest list out
            // again.
            this.routes = routes;

            if (isStarted()) {
                super.deliverResult(routes);
            }
        }

        /**
         * Reads the routes of the active user. This code runs in a background thread.
         */
        @Override
        public List<GpxRoute> loadInBackground() {
            // Without an active user this stays empty, and an empty list is still returned.
            List<GpxRoute> items = new ArrayList<GpxRoute>();
            try {
                UserProfile user = RufusRegistry.getInstance().getConnection().getUser();
                // Read the entries in the user's routes directory
                if (user != null) {
                    String routesDir = DeviceConnection.StoragePaths.routesDir(user);
                    File directory = new File(routesDir);
                    // listFiles returns null when the path is missing, is not a directory, or
                    // cannot be read, so the count falls back to 0.
                    File[] files = directory.listFiles();
                    int filesInDirectory = (files != null) ? files.length : 0;

                    // Loop over all route files in the directory.
                    for (int i = 0; i < filesInDirectory; i++) {
                        File file = files[i];
                        // read one route from its file
                        try {
                            GpxRoute route = new GpxRoute();
                            route.setFilePath(file.getAbsolutePath());
                            route.readFromFile();
                            items.add(route);
                        } catch (Exception e) {
                            FileLogger.error(TAG, "Could not read route " + file.getName());
                            e.printStackTrace();
                        }
                    }
                } else {
                    FileLogger.error(TAG, "No active user!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        }

        /**
         * Delivers the cached routes, if any, and starts a new load.
         */
        @Override
        protected void onStartLoading() {
            // Cached routes are shown at once, and the fresh load started next replaces them.
            if (routes != null) {
                // deliver the result
                deliverResult(routes);
            }
            forceLoad();
        }
    }
}
