/*
 * Shows a day's tasks on a Google map as markers, keeps a horizontal pager of task cards in step
 * with the selected marker, draws encoded route polylines, and toggles a travel summary (distance,
 * hours, completed tasks and the travelled path) fetched from the server. onViewCreated runs init,
 * which requests the map asynchronously; onMapReady then configures the map and reports back to
 * the parent TasksFragment, which must have been set through setParent first. The parent then
 * supplies data through setMapPolyLines and render, and later calls refresh, showLoading and
 * onSettingsChanged. Marker taps and page swipes both go through onMarkerClick, which matches a
 * marker to its task by the marker title, the task's job id. The selection pair
 * currentMarker/currentTask, markerList and tasksList are shared by these paths, and markerList is
 * built in tasksList order so marker i belongs to pager page i.
 */
package com.bellalia.fragment.home;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bellalia.R;
import com.bellalia.adapter.TasksOnMapAdapter;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Dependencies;
import com.bellalia.appdata.Keys;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.PathHistory;
import com.bellalia.model.PathHistoryData;
import com.bellalia.model.Task;
import com.bellalia.plugin.MyViewPager;
import com.bellalia.plugin.PolylineOperations;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;
import com.bellalia.utility.Prefs;
import com.bellalia.utility.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is its own map-ready callback, pager listener, marker click listener and click
 * listener for the summary toggle view.
 */
public class TasksMapFragment extends Fragment implements OnMapReadyCallback, ViewPager.OnPageChangeListener, GoogleMap.OnMarkerClickListener, View.OnClickListener {

    private final String TAG = "TasksMapFragment";
    /**
     * Bundle key under which the encoded polylines survive fragment recreation.
     */
    private final String POLYLINES = "POLYLINES";
    /**
     * The id sits in a final int field so onClick can use it as a switch case label.
     */
    private final int iToggleView = R.id.rlToggleView;

    private Activity activity;
    private GoogleMap googleMap;
    private MyViewPager vpTasksListHorizontal;
    private TextView tvMessage, tvDistanceUnit, tvMilesCovered, tvHours, tvTasks, tvViewSummary;
    private CardView cvMessage, cvPathDetails;
    private RelativeLayout rlToggleView;

    /**
     * Selected marker and its task change together: the next selection restores this marker's icon
     * from currentTask, and clearView nulls both.
     */
    private Marker currentMarker;
    private Task currentTask;
    private TasksFragment tasksFragment;
    private TasksOnMapAdapter adapter;

    /**
     * Encoded polyline strings set by setMapPolyLines or restored from saved state; nothing is
     * drawn until populatePolylines decodes them.
     */
    private ArrayList<String> polylines;
    /**
     * Built in tasksList order, so its index is also the pager page index.
     */
    private ArrayList<Marker> markerList;
    private ArrayList<Task> tasksList;

    /**
     * Day being shown; sent with the path request and reused when the summary closes and the tasks
     * are rendered again.
     */
    private String date;

    private View vShowPath, vClosePath;

    private PathHistoryData pathHistory;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If inflating the main layout throws, the exception is printed and the fallback layout is
        // returned instead, so a view is still produced.
        try {
            return inflater.inflate(R.layout.fragment_tasks_on_map, container, false);
        } catch (Exception e) {
            e.printStackTrace();
            return inflater.inflate(R.layout.fragment_tasks_on_map_fallback, container, false);
        }
    }

    @Override
    public void onViewCreated(View parentView, @Nullable Bundle savedInstanceState) {
        init(parentView);

        // Restoring after init is enough, because the map arrives later through the asynchronous
        // callback and drawing only happens on render or refresh.
        if (savedInstanceState != null) {
            polylines = savedInstanceState.getStringArrayList(POLYLINES);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null list is stored as null and restores as null, which populatePolylines skips.
        outState.putStringArrayList(POLYLINES, polylines);
        super.onSaveInstanceState(outState);
    }

    private void init(View parentView) {
        Log.e(TAG, "init");

        activity = getActivity();

        tvMessage = parentView.findViewById(R.id.tvMessage);
        tvMessage.setTypeface(Font.getRegular(activity));

        cvMessage = parentView.findViewById(R.id.cvMessage);
        vpTasksListHorizontal = parentView.findViewById(R.id.vpTasksListHorizontal);
        vpTasksListHorizontal.addOnPageChangeListener(this);

        cvPathDetails = parentView.findViewById(R.id.cvPathDetails);
        tvMilesCovered = parentView.findViewById(R.id.tvDistanceCovered);
        tvDistanceUnit = parentView.findViewById(R.id.tvDistanceUnit);
        tvHours = parentView.findViewById(R.id.tvHours);
        TextView tvHoursText = parentView.findViewById(R.id.tvHoursText);
        tvTasks = parentView.findViewById(R.id.tvTasks);
        TextView tvTasksText = parentView.findViewById(R.id.tvTasksText);
        vShowPath = parentView.findViewById(R.id.vShowPath);
        vClosePath = parentView.findViewById(R.id.vClosePath);
        rlToggleView = parentView.findViewById(R.id.rlToggleView);
        tvViewSummary = parentView.findViewById(R.id.tvViewSummary);

        rlToggleView.setOnClickListener(this);

        Font.bind(activity, 3,
                tvMilesCovered, tvHours, tvTasks);
        Font.bind(activity, 0,
                tvDistanceUnit, tvHoursText, tvTasksText, tvViewSummary);

        // The counter goes up on every view creation: the first reads 0 and saves 1, the fourth
        // reads 3 and saves 4, so the hint stays visible on the first three creations only.
        int showPathCount = Prefs.with(activity).getInt("path_summary_counts", 0);
        Prefs.with(activity).save("path_summary_counts", showPathCount + 1);

        if (Prefs.with(activity).getInt("path_summary_counts", 0) >= 4) { //hide if shown more than 3 times
            tvViewSummary.setVisibility(View.GONE);
        }

        // If the map fragment cannot be found or cast and this throws, onMapReady(null) runs
        // directly so the parent is still told initialization finished; map code elsewhere checks
        // for a null map.
        try {
            SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.google_map);
            supportMapFragment.getMapAsync(this);
        } catch (Exception e) {
            onMapReady(null);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        Log.e(TAG, "onMapReady");

        googleMap = map;

        if (googleMap != null) {

            // The my-location layer is turned on only when the permission helper returns true; a
            // SecurityException is still caught and printed if the permission is missing.
            if (checkLocationPermissions())
                try {
                    googleMap.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

            googleMap.getUiSettings().setCompassEnabled(false);
            googleMap.setOnMarkerClickListener(this);

            // Traffic follows the stored setting; onSettingsChanged reapplies it later.
            googleMap.setTrafficEnabled(AppManager.getInstance().getSetting(activity, Keys.Setting.TRAFFIC_ON_MAP));

            // Centres on the coordinates LocationUtils holds when the map becomes ready, at zoom
            // 13 with a tilt.
            LatLng currentLocation = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);

            // Move the camera to the current location
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(currentLocation)      // Sets the center of the map to the current location
                    .zoom(13)                   // Sets the zoom
                    .tilt(41.25f)                // Sets the tilt of the camera
                    .build()));                   // Creates a CameraPosition from the builder
        }

        // Runs whether or not the map exists, and dereferences tasksFragment, so setParent must be
        // called before the map callback fires.
        tasksFragment.onInitializationCompleted(this);

        Log.e(TAG, "initialized");
    }

    /**
     * Returns whatever AppManager's permission helper returns for coarse and fine location,
     * passing a rationale string and request code 1.
     */
    private boolean checkLocationPermissions() {
        String[] permissionsRequired = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
        return AppManager.getInstance().askUserToGrantPermission
                (activity, permissionsRequired, getString(R.string.please_grant_permission_location_text), 1);
    }

    /**
     * A null list shows the no-tasks message and empties the map. Otherwise it redraws markers,
     * cards and polylines and selects the first task, if there is one.
     */
    public void render(ArrayList<Task> tasksList, String date) {
        Log.e(TAG, "render");

        // If the summary was open (close icon visible), the hint is hidden so it does not come
        // back once the tasks are shown again.
        if (vClosePath.getVisibility() == View.VISIBLE)
            tvViewSummary.setVisibility(View.GONE);

        // Resets the toggle to its show-path state, since render always returns to the task view.
        vShowPath.setVisibility(View.VISIBLE);
        vClosePath.setVisibility(View.GONE);

        // Also sets the message text to the no-tasks string; the branches below then decide which
        // of card and pager stays visible.
        showLoading(false);
        cvPathDetails.setVisibility(View.GONE);

        this.date = date;
        this.tasksList = tasksList;
        if (this.tasksList == null) {
            vpTasksListHorizontal.setVisibility(View.GONE);
            cvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(R.string.no_tasks_for_the_day_text);

            if (googleMap != null)
                googleMap.clear();
        } else {
            cvMessage.setVisibility(View.GONE);
            vpTasksListHorizontal.setVisibility(View.VISIBLE);

            Log.e(TAG, "rendering");
            // The map is cleared before markers and polylines are added, so nothing from the
            // previous day or the summary path remains; the new markers are added before the pager
            // is given its adapter.
            clearView();

            populateMarkers();
            populateTasksList();
            populatePolylines();

            // Selecting marker 0 highlights it, moves the pager to page 0 and pans the camera; an
            // empty but non-null list leaves nothing selected.
            if (markerList != null && !markerList.isEmpty())
                onMarkerClick(markerList.get(0));
        }
    }

    /**
     * Each non-null string is decoded and drawn as its own 10 px geodesic light-blue line; strings
     * that decode to null or no points are skipped. Nothing is removed here, so callers clear the
     * map first.
     */
    private void populatePolylines() {

        if (googleMap != null)
            if (polylines != null)
                if (!polylines.isEmpty()) {

                    for (String polyline : polylines)
                        if (polyline != null) {

                            List<LatLng> list = PolylineOperations.decode(polyline);

                            if (list != null)
                                if (list.size() > 0) {
                                    Log.e(TAG, "populatePolylines: " + list);

                                    PolylineOptions options = new PolylineOptions();
                                    options.width(10);
                                    options.color(getResources().getColor(R.color.light_blue));
                                    options.geodesic(true);

                                    for (int z = 0; z < list.size(); z++)
                                        options.add(list.get(z));

                                    googleMap.addPolyline(options);
                                }
                        }

                    Log.e(TAG, "populatePolylines: added to the Map");
                }
    }

    /**
     * GoogleMap.clear removes every marker and polyline; the selection is forgotten so
     * onMarkerClick will not try to restore an icon on a removed marker.
     */
    private void clearView() {
        Log.e(TAG, "clearView");

        if (googleMap != null)
            googleMap.clear();

        currentTask = null;
        currentMarker = null;
    }

    /**
     * A new adapter is built on each render, with an 8 dp gap between pages converted to pixels.
     */
    private void populateTasksList() {
        Log.e(TAG, "populateTasksList");

        adapter = new TasksOnMapAdapter(activity, tasksList);
        vpTasksListHorizontal.setPageMargin(Utils.convertDpToPixels(activity, 8));
        vpTasksListHorizontal.setAdapter(adapter);
    }

    /**
     * Markers are only built when both the map and the list exist. The title is the job id, which
     * onMarkerClick uses to find the task, so with duplicate ids the first matching task is
     * selected.
     */
    private void populateMarkers() {
        Log.e(TAG, "populateMarkers");

        if (googleMap != null && tasksList != null) {
            markerList = new ArrayList<>();

            for (Task task : tasksList) {
                MarkerOptions options = new MarkerOptions();
                options.position(task.getLatLng());
                options.title(task.getJob_id());
                options.snippet(task.getJobAddress());
                options.icon(BitmapDescriptorFactory.fromResource(task.getMarkerIcon()));

                Marker marker = googleMap.addMarker(options);
                markerList.add(marker);
            }
        }
    }

    /**
     * true shows the please-wait card in place of the pager; false hides the card and shows the
     * pager. Either way the summary card is hidden.
     */
    public void showLoading(boolean showLoading) {
        Log.e(TAG, "showLoading: " + showLoading);

        tvMessage.setText((showLoading ? R.string.please_wait_text : R.string.no_tasks_for_the_day_text));

        cvMessage.setVisibility(showLoading ? View.VISIBLE : View.GONE);
        vpTasksListHorizontal.setVisibility(showLoading ? View.GONE : View.VISIBLE);
        cvPathDetails.setVisibility(View.GONE);
    }

    public void setParent(TasksFragment tasksFragment) {
        this.tasksFragment = tasksFragment;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Page i selects marker i. The title check stops a loop: onMarkerClick sets currentMarker
     * before moving the pager, so the page change it triggers finds the same title and does
     * nothing.
     */
    @Override
    public void onPageSelected(int position) {
        Log.e(TAG, "onPageSelected: " + position);

        AppManager.getInstance().logFirebaseEvent("task_map_view_task_swipe");

        if (markerList != null) {
            Marker marker = markerList.get(position);

            if (currentMarker == null || !currentMarker.getTitle().equals(marker.getTitle()))
                onMarkerClick(marker);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Returning true consumes the tap, so the map's default marker behaviour does not run and the
     * camera is moved here instead.
     */
    @Override
    public boolean onMarkerClick(Marker marker) { //fires when user clicks a marker on the map
        Log.e(TAG, "onMarkerClick: " + marker.getTitle());

        // The previously selected marker gets its normal icon back from its task before the new
        // one is highlighted.
        if (currentMarker != null)
            currentMarker.setIcon(BitmapDescriptorFactory.fromResource(currentTask.getMarkerIcon()));

        // Linear search by job id; if no task matches, position stays 0 and currentTask keeps its
        // previous value.
        int positionInList = 0;
        String taskId = marker.getTitle();

        for (int position = 0; position < tasksList.size(); position++) {
            Task task = tasksList.get(position);

            if (task.getJob_id().equals(taskId)) {
                positionInList = position;
                currentTask = task;
                break;
            }
        }

        currentMarker = marker;
        currentMarker.setIcon(BitmapDescriptorFactory.fromResource(currentTask.getSelectedMarkerIcon()));

        // The pager only scrolls when it is on another page, e.g. tapping the marker of task 3
        // while page 0 shows animates to page 3.
        if (positionInList != vpTasksListHorizontal.getCurrentItem())
            vpTasksListHorizontal.setCurrentItem(positionInList, true);

        if (googleMap != null)
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentMarker.getPosition()));

        return true;
    }

    public void refresh() {
        Log.e(TAG, "refresh");

        // Nothing to redraw while the no-tasks message shows (render(null)).
        if (adapter != null && tasksList != null) {
            adapter.notifyDataSetChanged();
            // Cleared first, as in render, so the old markers go before the new ones are added.
            clearView();
            populateMarkers();
            populatePolylines();

            // The marker on the pager's current page is reselected, so the selection survives the
            // redraw: with page 2 showing, marker 2 is highlighted again.
            int currentItem = vpTasksListHorizontal.getCurrentItem();
            if (markerList != null && !markerList.isEmpty())
                onMarkerClick(markerList.get(currentItem));
        }
    }

    public void onSettingsChanged() {
        Log.e(TAG, "onSettingsChanged");

        if (googleMap != null)
            googleMap.setTrafficEnabled(AppManager.getInstance().getSetting(activity, Keys.Setting.TRAFFIC_ON_MAP));
    }

    /**
     * Only stores the list; it is drawn on the next render or refresh.
     */
    public void setMapPolyLines(ArrayList<String> polylines) {
        Log.e(TAG, "setMapPolyLines");

        this.polylines = polylines;
    }

    @Override
    public void onClick(View view) {
        // The visible icon decides the direction: the show-path icon opens the summary, the close
        // icon returns to the tasks.
        switch (view.getId()) {
            case iToggleView:
                showPath(vShowPath.getVisibility() == View.VISIBLE);
                break;
        }
    }

    /**
     * The map is cleared in both directions. Opening swaps the icons, shows the hide-summary hint
     * and fetches the path; closing goes back through render, which redraws markers, cards and
     * polylines.
     */
    private void showPath(boolean showPath) { //show Miles Covered, Hours & Completed Tasks for the day on the Map
        clearView();

        vShowPath.setVisibility(showPath ? View.GONE : View.VISIBLE);
        vClosePath.setVisibility(showPath ? View.VISIBLE : View.GONE);
        tvViewSummary.setText(R.string.hide_travel_summary);
        tvViewSummary.setVisibility(showPath ? View.VISIBLE : View.GONE);

        if (showPath)
            getPathFromServer();
        else
            render(tasksList, date);

        AppManager.getInstance().logFirebaseEvent(showPath ? "show_path_summary" : "hide_path_summary");
    }

    private void getPathFromServer() { //get path history from server

        // The please-wait card replaces the pager until the response arrives.
        showLoading(true);

        // Request parameters are the access token, the shown date, the fleet id and the timezone
        // offset in minutes.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("date", date)
                .add("fleet_id", Dependencies.getFleetId(activity))
                .add("timezone", Dependencies.getTimeZoneInMinutes())
                .build();

        RestClient.getApiInterface(activity).getPathForDate(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // The parsed response is stored before the view is updated from it.
                pathHistory = commonResponse.toResponseModel(PathHistoryData.class);
                updatePathHistory(pathHistory);
            }

            @Override
            public void failure(APIError error) {
                // Back to the tasks, as closing the summary does; the error shows in a snackbar.
                render(tasksList, date);
            }
        });
    }

    /**
     * The summary card replaces both the pager and the message card, and each counter counts up
     * from zero.
     */
    private void updatePathHistory(PathHistoryData pathHistory) { //update data on the Map
        cvPathDetails.setVisibility(View.VISIBLE);
        cvMessage.setVisibility(View.GONE);
        vpTasksListHorizontal.setVisibility(View.GONE);

        tvDistanceUnit.setText(pathHistory.getDistanceUnit(activity));

        animateTextView(0, pathHistory.getDistance(), tvMilesCovered);
        animateTextView(0.0f, pathHistory.getTimeInHour(), tvHours);
        animateTextView(0, pathHistory.getCompletedTasks(), tvTasks);

        List<PathHistory> listPathHistory = pathHistory.getPathHistory();

        // With no path points only the numbers are shown; otherwise every point both extends the
        // camera bounds and adds a vertex to one line.
        if (listPathHistory.size() > 0) {
            PolylineOptions options = new PolylineOptions();
            options.width(10);
            options.color(getResources().getColor(R.color.light_blue));
            options.geodesic(true);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (PathHistory path : listPathHistory) {
                LatLng latLng = new LatLng(path.getLat(), path.getLng());

                builder.include(latLng);
                options.add(latLng);
            }

            // Fits the camera to all path points with 20 px padding.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 20);

            if (googleMap != null) {
                googleMap.animateCamera(cu);
                googleMap.addPolyline(options);
            }
        }
    }

    /**
     * Over 1.5 s the view shows each intermediate integer, e.g. 0 to 12 ends showing "12".
     */
    public void animateTextView(int initialValue, int finalValue, final TextView textview) { //animate Integer values update
        ValueAnimator valueAnimator = ValueAnimator.ofInt(initialValue, finalValue);
        valueAnimator.setDuration(1500);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                textview.setText(valueAnimator.getAnimatedValue().toString());
            }
        });

        valueAnimator.start();
    }

    /**
     * Values are shown with one decimal in the default locale, e.g. a final value of 2.46 shows
     * "2.5".
     */
    public void animateTextView(float initialValue, float finalValue, final TextView textview) { //animate Float values update
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(initialValue, finalValue);
        valueAnimator.setDuration(1500);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                textview.setText(String.format("%.1f", valueAnimator.getAnimatedValue()));
            }
        });

        valueAnimator.start();
    }

    /**
     * Runs only while the show-path icon and the hint are both visible. The Timer fires on its own
     * background thread after 3000 ms, so hiding the view is posted to the UI thread; any
     * exception is printed.
     */
    public void startTimer() { //hide the view summary hint after 3 secs
        try {
            if (vShowPath.getVisibility() == View.VISIBLE && tvViewSummary.getVisibility() == View.VISIBLE) {
                // One task a timer: it is cancelled when the task runs, so its thread ends.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvViewSummary.setVisibility(View.GONE);
                            }
                        });
                    }
                }, 3000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
