package com.alvedor.rufus.gui.tab;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvedor.rufus.R;
import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.environment.User;
import com.alvedor.rufus.usersession.WaypointRoute;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class holds the elements for the route list
 */
public class RouteFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<List<WaypointRoute>>, View.OnClickListener {

	private static final String				TAG					= RouteFragment.class.getSimpleName();

	private RouteListAdapter				mAdapter;
	private List<WaypointRoute>		mRouteItemList;
	private ListView						mListView;
	private View							mRootView;
	private LinearLayout					executeButton;
	private LinearLayout					deleteButton;
	/**
	 * These colors are static so the static adapter can read them. They are assigned in
	 * onCreateView, which must run before rows are drawn.
	 */
	private static int						evenBgColor;
	private static int						oddBgColor;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Init list adapter
		mRouteItemList = new ArrayList<>();
		mAdapter = new RouteListAdapter(getActivity(), mRouteItemList);
		setListAdapter(mAdapter);

		// Prepare the loader.  Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(1, null, this);
	}


	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout containing the routes list
		mRootView = inflater.inflate(R.layout.mainscreen_tab_routes, container, false);


		executeButton = (LinearLayout)mRootView.findViewById(R.id.routesApplyButton);
		executeButton.setOnClickListener(this);
		deleteButton = (LinearLayout)mRootView.findViewById(R.id.routesDeleteButton);
		deleteButton.setOnClickListener(this);

		mListView = (ListView) mRootView.findViewById(R.id.list);

		oddBgColor = ContextCompat.getColor(getActivity(),R.color.rufus_table_odd_row);
		evenBgColor = ContextCompat.getColor(getActivity(),R.color.rufus_table_even_row);

		return mRootView;
	}


	/**
	 * Callback when item in the UI (route item in this case) is clicked.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
        // get corresponding checkbox and set state
        CheckBox chk = (CheckBox) v.findViewById(R.id.routeItemCheckBox);
        if (chk != null) {
            // Set State
            chk.setChecked(!chk.isChecked());
            mAdapter.getItem(position).setIsMarked(chk.isChecked());
        }
	}


	@Override
	public void onClick(View v) {

		// The source is identified by reference against the two button layouts.
		if (v == executeButton){
			// Search for one selected item
			int Cnt = mAdapter.getCount();
			WaypointRoute lRoute = null;
			int lCnt =0;
			for (int i=0;i<Cnt;i++){
				WaypointRoute lItem = mAdapter.getItem(i);
				if (lItem.getIsMarked()) {
					lCnt++;
					lRoute = lItem;
				}
			}
			// With exactly one marked route, lRoute is the one non-null match from the loop.
			if (lCnt == 1) {
				// Run immediately:
				lRoute.sendRouteToRufus();
			}
			else if (lCnt == 0) {
				// No route marked
				Log.e(TAG, "No route selected for execution!");
				android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(getActivity());
				alert.setTitle("Please select a route!");
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				android.support.v7.app.AlertDialog alertNoRouteSelected = alert.create();
				alertNoRouteSelected.show();
			}
			else {
				// More than one route selected
				Log.e(TAG, "Too many routes selected for execution!");
				android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(getActivity());
				alert.setTitle("Please select only one route!");
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				android.support.v7.app.AlertDialog alertTooManyRoutesSelected = alert.create();
				alertTooManyRoutesSelected.show();
			}
		}
		else if (v == deleteButton) {
			// Build new list
			List<WaypointRoute> aList = new ArrayList<WaypointRoute>();
			WaypointRoute aRoute;

			// A new list is built instead of removing in place, so adapter indices stay valid
			// during the loop. Marked routes are deleted, and unmarked ones keep their order.
			for (int i = 0; i < mAdapter.getCount(); i++) {
				aRoute = mAdapter.getItem(i);
				if (aRoute.getIsMarked()) {
					aRoute.deleteRoute();
				}
				else
				{
					aList.add(aRoute);	// Keep it
				}
			}
			mAdapter.setData(aList);
		}
	}


	@Override
	public Loader<List<WaypointRoute>> onCreateLoader(int id, Bundle args) {
		// This is called when a new Loader needs to be created.
		// Routes will be fetched here
		return new RouteListLoader(getActivity());
	}


	@Override
	public void onLoadFinished(Loader<List<WaypointRoute>> loader, List<WaypointRoute> data) {
		mAdapter.setData(data);
	}


	@Override
	public void onLoaderReset(Loader<List<WaypointRoute>> loader) {
		// Clear the data in the adapter.
		mAdapter.setData(null);
	}


	/**
	 * === Array Adapter Implementation === This is the array adapter used to
	 * display the routes
	 */
	public static class RouteListAdapter extends ArrayAdapter<WaypointRoute> {

		private final LayoutInflater mInflater;


		public RouteListAdapter(Context context, List<WaypointRoute> list) {
			super(context, R.layout.user_activities_list_item, list);
			mInflater = (LayoutInflater) context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		public void setData(List<WaypointRoute> data) {
			// The adapter is cleared first so the new data replaces the old rather than appending
			// to it. A null list leaves the adapter empty.
			clear();
			if (data != null) {
				addAll(data);
			}
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// Rows are recycled, so every field below must be set each time to overwrite the
			// previous route's values.
			if (convertView == null) {
				// A new view needs to be created
				v = mInflater.inflate(R.layout.routes_list_item, parent, false);
			} else {
				// View can be recycled and updated with new data
				v = convertView;
			}

			WaypointRoute route = getItem(position);

			// Handle check box and text fields
			CheckBox chkBox = (CheckBox)v.findViewById(R.id.routeItemCheckBox);
			// The checkbox is set from the model because a recycled view still carries the old
			// row's state.
			chkBox.setChecked(route.getIsMarked());


			((TextView) v.findViewById(R.id.routesItemName))
					.setText(route.getName());

			((TextView) v.findViewById(R.id.routesItemStart))
					.setText(route.getStart());

			((TextView) v.findViewById(R.id.routesItemEnd))
					.setText(route.getEnd());

			((TextView) v.findViewById(R.id.routesItemLength))
					.setText(String.format(Locale.getDefault(), "%.2f", route.getLength()));

			((TextView) v.findViewById(R.id.routesItemMaxElevation))
					.setText(String.format(Locale.getDefault(), "%.0f", route.getMaxElevation()));

			((TextView) v.findViewById(R.id.routesItemMinElevation))
					.setText(String.format(Locale.getDefault(), "%.0f", route.getMinElevation()));

			((TextView) v.findViewById(R.id.routesItemElevationGain))
					.setText(String.format(Locale.getDefault(), "%.0f", route.getElevationGain()));

			final int bgColor;
			// Rows are striped by position: even positions get one color and odd positions the
			// other.
			if (position % 2==0){
				bgColor=evenBgColor;
			}
			else
			{
				bgColor=oddBgColor;
			}
			v.findViewById(R.id.routeRow).setBackgroundColor(bgColor);

			return v;
		}
	}


	public static class RouteListLoader extends AsyncTaskLoader<List<WaypointRoute>> {

		List<WaypointRoute>  mRoutes;


		public RouteListLoader(Context context) {
			super(context);
		}


		/**
		 * This is where the bulk of our work is done. This function is called
		 * in a background thread and should generate a new set of data to be
		 * published by the loader.
		 */
		@Override
		public List<WaypointRoute> loadInBackground() {
			// This returns an empty list when there is no active user or when any exception is
			// thrown. Every file in the routes directory is parsed as GPX. If the directory is
			// absent, listFiles returns null and the resulting exception ends in an empty list.
			List<WaypointRoute> routesList = new ArrayList<WaypointRoute>();

			User user;
			try {
				user = RufusRegistry.getInstance().getSystem().getActiveUser();
				if (user == null) {
					Log.e(TAG, "No active user!");
				} else {
					// get list of all routes
					String filepath = com.alvedor.rufus.environment.System.SystemPaths.getUserRoutesPath(user);
					File directory = new File(filepath);
					File[] files = directory.listFiles();
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						try {
							WaypointRoute route = new WaypointRoute();
							route.setFilepath(file.getAbsolutePath());
							route.loadFromGPXFile();
							routesList.add(route);
						} catch (Exception e) {
							Log.e(TAG, "Could not read route " + file.getName(), e);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return routesList;
		}


		@Override
		public void deliverResult(List<WaypointRoute> routesList) {
			if (isReset()) {
				// An async query came in while the loader is stopped.
				// We don't need the result.
				mRoutes = null;
			}

			// The result is cached so onStartLoading can hand it back after a restart.
			mRoutes = routesList;

			// Results arriving while the loader is stopped are only cached, and are delivered at
			// the next start.
			if (isStarted()) {
				// If the Loader is currently started, we can immediately
				// deliver its results.
				super.deliverResult(routesList);
			}

		}


		/**
		 * Handles a request to start the Loader.
		 */
		@Override
		protected void onStartLoading() {
			// A cached result is shown immediately, and a fresh load then replaces it.
			if (mRoutes != null) {
				// If we currently have a result available, deliver it
				// immediately.
				deliverResult(mRoutes);
			}

			// Always start a new load.
			forceLoad();
		}

	}

}
