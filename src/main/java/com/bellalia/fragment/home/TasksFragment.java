/*
 * Shows the tasks for one date as a two-page pager, with a list page at index 0 and a map page at
 * index 1, and keeps the unfiltered list for that date in timeSortedTasksList. onViewCreated binds
 * the views, and onActivityCreated creates or recovers the two child fragments and sets the pager
 * adapter. Each child then reports back through onInitializationCompleted, and only when both have
 * reported does the first render or fetch run. A fetch goes through loadTasksFor, which falls back
 * to the Realm cache through showSavedTask when offline. applyFilter then applies the filters
 * saved in Prefs, and render pushes the same resulting list to both children. Search, filter
 * results, sort spinner changes and child updates all start again from timeSortedTasksList rather
 * than from what is currently shown.
 */
package com.bellalia.fragment.home;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bellalia.FilterActivity;
import com.bellalia.HomeActivity;
import com.bellalia.R;
import com.bellalia.adapter.TasksFragmentPagerAdapter;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.customview.CustomViewPager;
import com.bellalia.database.RealmOperations;
import com.bellalia.dialog.AlertDialog;
import com.bellalia.dialog.DataSyncingDialog;
import com.bellalia.dialog.ProgressDialog;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.CustomField;
import com.bellalia.model.Filters;
import com.bellalia.model.Task;
import com.bellalia.model.Template;
import com.bellalia.model.offlinedatabase.RealmTask;
import com.bellalia.plugin.FlipPageViewTransformer;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.utility.DateUtils;
import com.bellalia.utility.Font;
import com.bellalia.utility.Prefs;
import com.bellalia.utility.Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tasks screen of the home activity.
 * This fragment has two layout one for map view and other one for List view
 */

public class TasksFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener, AdapterView.OnItemSelectedListener{
    /*
     * Class varible
     */
    private HomeActivity activity;
    /**
     * Taken from the runtime class, so a subclass would log under its own name; used by every log
     * call here.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Page indexes must match the order in which getTasksPagerAdapter adds the children: the list
     * first, then the map.
     */
    private final int LIST_VIEW = 0;
    private final int MAP_VIEW = 1;
    /**
     * Final copies of the view ids so that onClick can use them as switch case labels.
     */
    private final int iFilter = R.id.llFilter;
    private final int iToggleView = R.id.rlToggleView;
    private LinearLayout llFilter;
    private View viewFilterImage;
    private RelativeLayout rlNoResults, rlToggleView;
    private TextView tvNoResult;
    private View vMapView, vListView;
    private CustomViewPager vpTasks;
    private SwitchCompat vFleetStatus;
    private TasksListFragment tasksListFragment;
    private TasksMapFragment tasksMapFragment;
    /**
     * Set by onInitializationCompleted; the first render or fetch waits until both are true,
     * because render writes to both children.
     */
    private boolean isTasksListInitialized,  isTasksMapsInitialized;
    /**
     * Unfiltered tasks for currentDate, as received from the server or restored. Filters, sorting
     * and search mostly work on copies, but sortTasksAsSent and update reorder this list in place.
     */
    private ArrayList<Task> timeSortedTasksList;
    /**
     * Last filter selection, read from Prefs key "filters" or returned by FilterActivity; null
     * means no filter is active.
     */
    private Filters filters;
    /**
     * Date text without its time part, sent as the "date" request parameter and used as the Realm
     * cache key.
     */
    private String currentDate;
    /**
     * Reset and recomputed on every filterTaskByStatus call.
     */
    private boolean isTemplateSelected;

    // When routing is enabled, completed tasks are not moved to the end of the list
    private boolean isRoutingEnabled;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the returned view to the container itself.
        return inflater.inflate(R.layout.fragment_tasks, container, false);
    }

    /**
     * This method will be called first thing when fragment will be loaded
     * <p/>
     * parentView fragment view
     */
    @Override
    public void onViewCreated(View parentView, @Nullable Bundle savedInstanceState) {
        // onViewCreated runs before onActivityCreated, so vpTasks and the other views exist by the
        // time the adapter is set there.
        init(parentView);
    }

    /**
     * Save the instance data use ful to retrieve back fragment data at run time
     *
     * @param outState Bundle instance in which we are going to write our data
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the list lets onInitializationCompleted re-render after recreation without a new
        // request, because it only fetches when the list is null or empty.
        outState.putParcelableArrayList("tasks_list", this.timeSortedTasksList);
        outState.putString("current_date", this.currentDate);
        outState.putParcelable("filters", this.filters);
        super.onSaveInstanceState(outState);
    }

    /**
     * onActivityCreated
     */

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /**
         * If saveInstance state is null then just create maps and list fragment
         * else find the fragments from fragment manager and access the data from savedInstance state
         */
        if (savedInstanceState == null) {
            // Fresh start: new children, no list, so the first fetch happens once both children
            // report initialization.
            Log.e(TAG, "No saved state");
            tasksListFragment = new TasksListFragment();
            tasksMapFragment = new TasksMapFragment();
        }
        else {
            Log.e(TAG, "Using saved state");
            // restore fragment data
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if(fragments != null && !fragments.isEmpty()) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof TasksListFragment) {
                        tasksListFragment = (TasksListFragment) fragment;
                    } else if (fragment instanceof TasksMapFragment) {
                        tasksMapFragment = (TasksMapFragment) fragment;
                    }
                }
            }
            else{
                // Saved state exists but no children were recovered, so new ones are created as on
                // a fresh start.
                tasksListFragment = new TasksListFragment();
                tasksMapFragment = new TasksMapFragment();
            }
            // Keys must match those written in onSaveInstanceState.
            this.filters = savedInstanceState.getParcelable("filters");
            this.currentDate =  savedInstanceState.getString("current_date");
            this.timeSortedTasksList = savedInstanceState.getParcelableArrayList("tasks_list");
        }
        // Read once per activity creation; stackDownCompletedTasksIn checks it every time a list
        // is ordered.
        isRoutingEnabled = AppManager.getInstance().isRoutingEnabled(activity);
        // Needs both child references from the branches above; getTasksPagerAdapter also gives
        // each child its parent link.
        this.vpTasks.setAdapter(this.getTasksPagerAdapter());
        this.vpTasks.addOnPageChangeListener(this);
    }

    /**
     * Initialisation of all class variables member
     * parentView fragment view from onCreateView()
     */
    private void init(View parentView) {
        Log.e(TAG, "init");
        // The cast assumes the host is HomeActivity; any other host throws ClassCastException
        // here.
        this.activity = (HomeActivity) this.getActivity();
        this.rlNoResults = (RelativeLayout) parentView.findViewById(R.id.rlNoResults);
        this.tvNoResult = (TextView) parentView.findViewById(R.id.tvNoResults);
        this.vpTasks = (CustomViewPager) parentView.findViewById(R.id.vpTasks);
        // true asks the pager to draw pages in reverse order while the flip transformer animates
        // them.
        this.vpTasks.setPageTransformer(true, new FlipPageViewTransformer());
        this.vpTasks.setScrollDurationFactor(3);

        final RelativeLayout rlBelowActionBar = (RelativeLayout) parentView.findViewById(R.id.rlBelowActionBar);
        rlBelowActionBar.setBackgroundResource(Constants.FestivalTheme.getTheme().action_bar_dull_color);

        this.vMapView = parentView.findViewById(R.id.vMapView);
        this.vListView = parentView.findViewById(R.id.vListView);

        this.rlToggleView = (RelativeLayout) parentView.findViewById(R.id.rlToggleView);
        this.rlToggleView.setOnClickListener(this);

        this.llFilter = (LinearLayout) parentView.findViewById(R.id.llFilter);
        this.viewFilterImage = parentView.findViewById(R.id.viewFilterImage);
        this.llFilter.setOnClickListener(this);

        this.vFleetStatus = (SwitchCompat) parentView.findViewById(R.id.vFleetStatus);
        // Called before the listener is attached, so this first setChecked does not trigger a
        // status request.
        setFleetStatus(AppManager.getInstance().getFleetStatus(activity));
        this.vFleetStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Reached by user taps and also by later programmatic setChecked calls;
                // toggleFleetStatus ignores values equal to the stored status.
                toggleFleetStatus(isChecked);
            }
        });

        Font.bind(activity, 0, tvNoResult, vFleetStatus);
    }

    /**
     * This method will be called form inside childFragments when their init will be completed
     * @param fragment Child fragment
     */
    public void onInitializationCompleted(Fragment fragment) {
        // Called once by each child; a repeated call from the same child only sets its flag again.
        Log.e(TAG, "onInitializationCompleted");
        if (fragment instanceof TasksListFragment) {
            this.isTasksListInitialized = true;
        }
        else if (fragment instanceof TasksMapFragment) {
            this.isTasksMapsInitialized = true;
        }
        if (this.isTasksListInitialized && this.isTasksMapsInitialized) {
            // A restored non-empty list is rendered directly with the saved filters, with no
            // network request.
            if (timeSortedTasksList != null && timeSortedTasksList.size() != 0) {
                filters = Prefs.with(activity).getObject("filters", Filters.class);
                if (filters != null) {
                    this.filterTaskByStatus(filters, timeSortedTasksList);
                }
                else {
                    this.toggleFilter(false);
                    sortTasksAsSent(timeSortedTasksList);
                }
                setFleetStatus(AppManager.getInstance().getFleetStatus(activity));
                setDateText();
            }
            else {
                // Nothing to show yet, so today's date is fetched; splitting on the first space
                // keeps only the date part of the date-time string.
                this.currentDate = DateUtils.getInstance().getTodaysDate().split(" ")[0];
                this.loadTasksFor(currentDate, true);
            }
        }
    }

    /**
     * This method will return the Tasks pager adapter
     * @return FragmentPagerAdapter instance
     */
    private TasksFragmentPagerAdapter getTasksPagerAdapter() {
        Log.e(TAG, "getTasksPagerAdapter");
        // Children get their parent link here so that they can call update, reloadTasks and
        // onInitializationCompleted.
        tasksMapFragment.setParent(this);
        tasksListFragment.setParent(this);
        final ArrayList<Fragment> fragments = new ArrayList<>();
        // Insertion order defines the page indexes LIST_VIEW = 0 and MAP_VIEW = 1.
        fragments.add(this.tasksListFragment);
        fragments.add(this.tasksMapFragment);
        return new TasksFragmentPagerAdapter(this.getChildFragmentManager(), fragments);
    }

    /**
     * This function loads all tasks for the given date, or for today when the date is null
     */
    public void loadTasksFor(@Nullable String selectedDate, boolean isShowLoading) {
        Log.e(TAG, "loadTasksFor (" + selectedDate + ")");
        // A null date means today, trimmed to its date part in the same way as in
        // onInitializationCompleted.
        this.currentDate = selectedDate == null ? DateUtils.getInstance().getTodaysDate().split(" ")[0] : selectedDate;

        // When offline, a previous sync failed or local changes are pending, that case is handled
        // instead and no request is sent.
        if (checkCachingStatus()) {
            ProgressDialog.dismiss();
            return;
        }
        // Search and filter stay disabled while the request is in flight; both callbacks enable
        // them again.
        activity.setSearchIconEnable(false);
        if (isShowLoading) {
            this.showLoading();
        }
        llFilter.setEnabled(false);

        final CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("date", currentDate)
                .build();

        RestClient.getApiInterface(activity).viewTaskForDate(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, false) {
            @Override
            public void success(final CommonResponse commonResponse) {
                Log.e(TAG, "viewTasksForDate: success");
                try {
                    // Polylines are handed to the map before applyFilter renders, so the map has
                    // them when it draws the tasks.
                    String[] polyline = commonResponse.toResponsePolyline(String[].class);
                    ArrayList<String> polylines = new ArrayList<>(Arrays.asList(polyline));
                    tasksMapFragment.setMapPolyLines(polylines);
                    // Replaces the master list; filters and sorting are then applied to it by
                    // applyFilter.
                    timeSortedTasksList = new ArrayList<>(Arrays.asList(commonResponse.toResponseModel(Task[].class)));
                    applyFilter();
                    // Stores the fresh list under currentDate so that showSavedTask can use it
                    // when offline later.
                    RealmOperations.saveTaskInDb(activity, timeSortedTasksList, currentDate); // call db
                } catch (Exception e) {
                    e.printStackTrace();
                    // A response that cannot be parsed empties both children but keeps the
                    // previous master list.
                    render(null);
                    Utils.snackBar(activity, "Failed to parse response", vpTasks, 0);
                }
                activity.setSearchIconEnable(true);
                llFilter.setEnabled(true);
            }
            @Override
            public void failure(APIError error) {
                // Status codes that call for caching show the cached tasks for the date; otherwise
                // the cache entry for that date is passed a null list and both children are
                // emptied.
                if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                    showSavedTask(currentDate);
                } else {
                    RealmOperations.saveTaskInDb(activity, null, currentDate); // call db
                    timeSortedTasksList = null;
                    render(null);
                }
                setDateText();
                activity.setSearchIconEnable(true);
                llFilter.setEnabled(true);
                // Any earlier filter icon state is reset after a failed request.
                toggleFilter(false);
            }
        });
    }

    /**
     * Checks whether tasks have to be taken from the offline cache or pending data has to be synced first
     *
     * @return true when the offline/sync case was handled and no request should be sent, else false
     */
    private boolean checkCachingStatus() {
        // Checks run in order: offline mode first, then a failed earlier sync, then pending local
        // changes. An exception in any check falls through to false, so the request is sent.
        try {
            if (AppManager.getInstance().isCachingRequired(activity)) {
                Utils.snackBar(activity, getString(R.string.not_connected_to_internet_text)+"\n"+getString(R.string.still_update_in_offline_mode), vpTasks, 2);
                showSavedTask(currentDate);
                return true;
            }
            /* check for any error on previous db saving */
            if (RealmOperations.syncingFail) {
                showSyncingErrorDialog();
                return true;
            }
           /* check for any pending syncing object*/
            if (RealmOperations.isPending(activity.getApplicationContext())) {
                // Pending local changes are synced instead of fetching; this call does not send
                // the task request.
                RealmOperations.syncPendingTask(activity,false,"");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void showSyncingErrorDialog() {
        // The retry button starts the pending sync again; it does not reload the task list.
        new AlertDialog.Builder(TasksFragment.this).message(getString(R.string.sync_error))
                .button(R.string.retry_text).listener(new AlertDialog.Listener() {
            @Override
            public void performPostAlertAction(int purpose, Bundle backpack) {
                RealmOperations.syncPendingTask(activity,false, "");
            }
        }).build().show();
    }


    /**
     * This function is used to filter applied on tasks
     */
    private void applyFilter() {
        // Filters are read back from Prefs on every load, so a selection saved in onActivityResult
        // survives reloads and date changes.
        filters = Prefs.with(activity).getObject("filters", Filters.class);
        if (filters != null) {
            this.filterTaskByStatus(filters, timeSortedTasksList);
        } else {
            this.toggleFilter(false);
            this.sortTasksAsSent(timeSortedTasksList);
        }
        // Collects the job ids of every loaded task for the notifications fragment; callers set
        // timeSortedTasksList to a non-null list just before calling this method.
        this.activity.closeSearchBar();
        int tasksCount = timeSortedTasksList.size();
        String[] jobIds = new String[tasksCount];
        for(int i = 0; i < tasksCount; i++){
            jobIds[i] = timeSortedTasksList.get(i).getJob_id();
        }
        activity.getNotificationsFragment().clearNotifications(jobIds);
        this.setDateText();
    }

    /**
     * This method will set the selected date text
     */
    private void setDateText() {
        Log.e(TAG, "setDateText");
        // A midnight time is appended because parseDateAs receives a full date-time; the "MMM dd"
        // pattern yields a month abbreviation and a two-digit day.
        final String titleDate = DateUtils.getInstance().parseDateAs(currentDate + " 00:00:00", "MMM dd");
        this.activity.setDateText(titleDate);
    }

    /**
     * This method will show loading till tasks fragment are initialized
     */
    private void showLoading() {
        Log.e(TAG, "showLoading");
        // Both children show loading, because either page can be visible while the request runs.
        this.tasksListFragment.showLoading(true);
        this.tasksMapFragment.showLoading(true);
        this.setDateText();
    }

    /**
     * This method will render all the data on respective map and list fragment coming in response
     *
     * @param tasksList List of task got inside response
     */
    private void render(ArrayList<Task> tasksList) {
        Log.e(TAG, "render");
        // An exception from the list render is caught, so the map render after it is skipped in
        // that case.
        try {
            tasksListFragment.render(tasksList);
            tasksMapFragment.render(tasksList, currentDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method will be called from filter activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult: " + requestCode);
        // Only RESULT_OK is handled; cancelling FilterActivity leaves the current filters and view
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 518 is the request code used by openFilterActivity.
                case 518:
                    Bundle extras = data.getExtras();
                    this.filters = extras.getParcelable(Filters.class.getName());

                    // Persisted under "filters" so that applyFilter picks it up on the next load.
                    Prefs.with(this.activity).save("filters", filters);
                    this.filterTaskByStatus(filters, this.timeSortedTasksList);
                    break;
            }
        }
    }

    /**
     * This method will handle all click events on view
     *
     * @param v instance of view on which click has occurred
     */
    @Override
    public void onClick(View v) {
        Log.e(TAG, "onClick");
        switch (v.getId()) {
            case iToggleView:
                AppManager.getInstance().logFirebaseEvent("task_list_map_view_toggle");
                // vMapView is visible only while the list page is shown, so a click from the list
                // goes to the map and a click from the map goes back to the list.
                this.showMapView((this.vMapView.getVisibility() == View.VISIBLE));
                break;
            case iFilter:
                openFilterActivity();
                break;
        }
    }

    private void openFilterActivity() {
        // Filtering is refused when there is no task to filter.
        if (timeSortedTasksList == null || timeSortedTasksList.size() == 0) {
            activity.showSnackbar(getString(R.string.filter_not_available), 2);
        } else {
            AppManager.getInstance().logFirebaseEvent("task_list_filter_icon");
            Bundle extras = new Bundle();
            // FilterActivity always receives a Filters object, an empty one on first use.
            if (filters == null) {
                filters = new Filters();
            }
            extras.putParcelable(Filters.class.getName(), filters);
            Log.i(TAG + " filter :", "  "+filters);
            this.startActivityForResult(new Intent(this.activity, FilterActivity.class).putExtras(extras), 518);
            this.activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }
    /**
     * This method will show map view or list view depends on isMapView true or false
     *
     * @param isShowMapView true when map view is required else false
     */
    public void showMapView(boolean isShowMapView) {
        Log.e(TAG, "showMapView");
        // Smooth scroll; onPageSelected then switches the indicators.
        this.vpTasks.setCurrentItem(isShowMapView ? MAP_VIEW : LIST_VIEW, true);
        if (isShowMapView) {
            // The map timer is started only when moving to the map page; going back to the list
            // does not stop it here.
            this.tasksMapFragment.startTimer();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Not use
    }

    @Override
    public void onPageSelected(int position) {
        // Runs for swipes as well as toggle clicks, so the indicators always follow the visible
        // page.
        this.toggleViewIndicators(position == MAP_VIEW);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * This method will show or hide both view indicators
     *
     * @param isShowMapView indicator that which view is showing currently
     */
    private void toggleViewIndicators(boolean isShowMapView) {
        Log.e(TAG, "toggleViewIndicators: " + isShowMapView);
        // Each indicator is shown on the other page, as the target of the toggle: vMapView on the
        // list page, vListView on the map page.
        this.vMapView.setVisibility(isShowMapView ? View.GONE : View.VISIBLE);
        this.vListView.setVisibility(isShowMapView ? View.VISIBLE : View.GONE);
    }

    /**
     * This method will call when an item has been selected
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.e(TAG, "onItemSelected: " + position);
        // Spinner position is mapped to a sort mode; only TIME and DISTANCE are handled, and any
        // other mode does nothing. TIME here keeps the order as sent rather than sorting by time.
        switch (Constants.TaskSortingFilter.getTaskFilterByCode(position)) {
            case TIME:
                this.sortTasksAsSent(timeSortedTasksList);
                break;
            case DISTANCE:
                this.sortTasksAccordingToDistance(timeSortedTasksList);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Not used
    }

    /**
     * This method will sort the tasks according to nearest of current location
     *
     * @param tasksList list of tasks
     */
    private void sortTasksAccordingToDistance(ArrayList<Task> tasksList) {
        Log.e(TAG, "sortTasksAccordingToDistance");
        // Works on a copy so that the caller's list is left unchanged.
        final ArrayList<Task> sourceTasks = new ArrayList<>();
        sourceTasks.addAll(tasksList);

        final ArrayList<Task> distanceSortedTasks = new ArrayList<>();
        final Location userCurrentLocation = LocationUtils.getLastLocation(activity);

        int currentSourceLength = sourceTasks.size();
        // Selection sort, nearest first: one pass per task, until no task is left.
        while (!sourceTasks.isEmpty()) {
            // -1 marks "no candidate yet". Distances are meters truncated to int, and >= makes the
            // later of two equal tasks win: for distances 50, 30, 30 the task at index 2 is
            // picked.
            int leastDistance = -1;
            Task toBeInserted = null;
            currentSourceLength = sourceTasks.size();
            for (int i = 0; i < currentSourceLength; i++) {
                Task task = sourceTasks.get(i);
                Location taskLocation = LocationUtils.toLocation(task.getLatLng());
                final int distance = (int) userCurrentLocation.distanceTo(taskLocation);
                if (leastDistance == -1 || leastDistance >= distance) {
                    leastDistance = distance;
                    toBeInserted = task;
                }
            }
            // Each pass moves the nearest remaining task to the output, so n tasks take n passes
            // with n² distance checks in total.
            distanceSortedTasks.add(toBeInserted);
            sourceTasks.remove(toBeInserted);
        }
        // After sorting by distance, completed tasks are still moved to the end unless routing is
        // on.
        stackDownCompletedTasksIn(distanceSortedTasks);
        this.render(distanceSortedTasks);
    }

    /**
     * To arrange task in incremental order by the time of the task
     *
     * @param tasksList list of tasks
     */
    private void sortTasksAccordingToTime(ArrayList<Task> tasksList) {
        // "hh:mm aa" is 12-hour time with an AM/PM marker; parsed times share one day, so
        // comparing them orders by time of day. A time that fails to parse compares as equal.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm aa");
        Collections.sort(tasksList, new Comparator<Task>() {
            @Override
            public int compare(Task task1, Task task2) {
                int compareTo = 0;
                try {
                    compareTo = simpleDateFormat.parse(task1.getTimeOfTaskForSorting()).compareTo(simpleDateFormat.parse(task2.getTimeOfTaskForSorting()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return compareTo;
            }
        });
        // The list is sorted in place, then completed tasks are moved down before rendering.
        stackDownCompletedTasksIn(tasksList);
        this.render(tasksList);
    }

    /**
     * This will show the tasks as exact manner in which admin as sent them
     *
     * @param tasksList list of tasks
     */
    private void sortTasksAsSent(ArrayList<Task> tasksList) {
        Log.e(TAG, "sortTasksAsSent");
        // Apart from moving completed tasks down, the order is the server's; when called with
        // timeSortedTasksList, the master list itself is reordered.
        this.stackDownCompletedTasksIn(tasksList);
        this.render(tasksList);
    }

    /**
     * This will stack down the completed tasks
     */
    private void stackDownCompletedTasksIn(ArrayList<Task> tasksList) {
        // With routing on, the route order is kept as it is. Otherwise completed tasks move to the
        // end while both groups keep their relative order: [A done, B, C done, D] becomes [B, D,
        // A, C].
        if(!isRoutingEnabled) {
            ArrayList<Task> completedTasks = new ArrayList<>();
            for (Task task : tasksList) {
                if (task.isCompleted()) {
                    completedTasks.add(task);
                }
            }
            tasksList.removeAll(completedTasks);
            tasksList.addAll(completedTasks);
        }
    }

    /**
     * This method will be used by other child fragments or activity ( say push), to call re-loading of task
     */
    public void reloadTasks() {
        Log.e(TAG, "reloadTasks");
        // Reloads the current date without the loading indicator, so the children keep their
        // content until the response arrives.
        this.loadTasksFor(this.currentDate, false);
    }

    /**
     * This method will use to update tasks list coming from list or map view
     * with current task list in order to maintain proper sequencing
     *
     * @param tasksList list of task coming from eithe map or list view
     */
    public void update(ArrayList<Task> tasksList) {
        Log.e(TAG, "update");
        // Nothing to merge into before the first load, or after a failed one.
        if (tasksList == null || this.timeSortedTasksList == null) {
            return;
        }
        for (Task task : tasksList) {
            for(int i = 0; i < this.timeSortedTasksList.size(); i++){
                Task currentItem = this.timeSortedTasksList.get(i);
                // Job ids are compared after passing through Utils.assign; only the first matching
                // entry is updated, and incoming tasks with no match are ignored.
                if (Utils.assign(task.getJob_id()).equals(Utils.assign(currentItem.getJob_id()))) {
                    // The existing entry is updated through absorb rather than replaced, so its
                    // position in the master list stays the same.
                    currentItem.absorb(task);
                    break;
                }
            }
        }
        // A change may have completed a task, so completed tasks are moved to the end again.
        stackDownCompletedTasksIn(this.timeSortedTasksList);
        // Children are refreshed rather than re-rendered, so filters, search and sorting are not
        // applied again here.
        this.updateTaskLists();
    }

    /**
     * This method will be updating both task list and map view
     */
    private void updateTaskLists() {
        Log.e(TAG, "updateTaskLists");
        this.tasksListFragment.refresh();
        this.tasksMapFragment.refresh();
    }

    /**
     * This method will be called when the map settings have changed
     */
    public void onSettingsChanged() {
        Log.e(TAG, "onSettingsChanged");
        this.tasksMapFragment.onSettingsChanged();
    }

    /**
     * isMapView
     *
     * @return true if map view is currently showing else false
     */
    public boolean isMapView() {
        // Reads the pager directly, so it is also correct after a swipe.
        return this.vpTasks.getCurrentItem() == MAP_VIEW;
    }

    /**
     * A template filter runs first and narrows the tasks; a status filter then runs on what is
     * left. Lists with several results are sorted by the saved sort mode, and the no-result layout
     * is shown or hidden.
     */
    public void filterTaskByStatus(Filters filters, ArrayList<Task> timeSortedTasksList) {

        // With null filters nothing is rendered and the current view stays as it is.
        if (filters == null) {
            return;
        } else if (timeSortedTasksList == null) {
            render(null);
        } else {
            Log.i(TAG, "filters:" + filters.toString());
            final ArrayList<Task> sourceTasks = new ArrayList<>();
            sourceTasks.addAll(timeSortedTasksList);

            ArrayList<Task> filteredTasksList = new ArrayList<>();
            isTemplateSelected = false;
            // A status filter counts as selected only when its list is non-empty.
            boolean isStatusSelected = !(filters.getTaskStatusList() == null || filters.getTaskStatusList().isEmpty());
            if (filters.getTemplateList() != null) {
                List<Template> templateArrayList = filters.getTemplateList();
                for (Template template : templateArrayList) {
                    // A template counts as selected when its isSelected value is 1.
                    if (template.getIsSelected().intValue() == 1) {
                        isTemplateSelected = true;
                        break;
                    }
                }
            }
            // Nothing selected: every task passes and the filter icon shows its plain state.
            if (!isStatusSelected && !isTemplateSelected) {
                toggleFilter(false);
                filteredTasksList.addAll(sourceTasks);
            } else {
                toggleFilter(true);
                if (isTemplateSelected) {
                    final ArrayList<Task> filterTemplateTask = new ArrayList<>();
                    for (Task sTask : sourceTasks) {
                        if (sTask.hasCustomFields()) {
                            // Only the template name of the first custom field is compared,
                            // ignoring case; tasks without custom fields never pass an active
                            // template filter.
                            final String templateName = sTask.getFields().getCustom_field().get(0).getTemplateName();
                            List<Template> templateArrayList = filters.getTemplateList();
                            for (Template template : templateArrayList) {
                                if (template.getIsSelected().intValue() == 1 && template.getTemplateName().equalsIgnoreCase(templateName)) {
                                    filterTemplateTask.add(sTask);
                                    break;
                                }
                            }
                        }
                    }
                    // sourceTasks is narrowed to the template matches so that the status pass
                    // below only sees those tasks.
                    sourceTasks.clear();
                    sourceTasks.addAll(filterTemplateTask);
                    filteredTasksList.addAll(filterTemplateTask);
                }
                if(isStatusSelected){
                    // Rebuilt from sourceTasks, so template matches with a non-matching status
                    // drop out.
                    filteredTasksList.clear();
                    for (Task sTask : sourceTasks) {
                        final int taskStatus = sTask.getTaskStatus().value;
                        for (String status : filters.getTaskStatusList()) {
                            // Status strings are converted to int and compared with the task's
                            // status value; for example, status "2" keeps tasks whose status value
                            // is 2.
                            if (taskStatus == Utils.toInt(status)) {
                                filteredTasksList.add(sTask);
                                break;
                            }
                        }
                    }
                }
            }

            // Exactly one match is rendered without sorting or moving completed tasks, since
            // ordering one task changes nothing.
            if (filteredTasksList.isEmpty()) {
                render(null);
                this.manageNoResultLayout(View.VISIBLE);
            } else if (filteredTasksList.size() > 1) {
                this.filterTaskBySorting(filteredTasksList);
                this.manageNoResultLayout(View.GONE);
            } else {
                render(filteredTasksList);
                this.manageNoResultLayout(View.GONE);
            }
        }
    }

    public void filterTaskBySorting(ArrayList<Task> filteredTaskList) {
        // The sort mode comes from the filters field; callers in this class pass that same object
        // as the argument to filterTaskByStatus.
        Constants.TaskSortingFilter taskFilter = Constants.TaskSortingFilter.getTaskFilterByCode(filters.getTaskSorting());
        switch (taskFilter) {
            case TIME:
                this.sortTasksAccordingToTime(filteredTaskList);
                // TIME and DISTANCE sorting mark the filter icon as applied even when no status or
                // template is selected; DEFAULT keeps the icon that filterTaskByStatus set.
                toggleFilter(true);
                break;
            case DISTANCE:
                this.sortTasksAccordingToDistance(filteredTaskList);
                toggleFilter(true);
                break;
            case DEFAULT:
                this.sortTasksAsSent(filteredTaskList);
                break;
        }
    }

    private void toggleFilter(boolean isFilterAppiled) {
        // Only the icon changes; the filters themselves are left as they are.
        viewFilterImage.setBackgroundResource(isFilterAppiled ? R.drawable.filter_applied : R.drawable.filter);
    }

    /**
     * This method will on/off fleet status toggle bar
     *
     * @param status true for online/on duty end and false for offline/off duty and
     */
    private void toggleFleetStatus(final boolean status) {
        // Also stops the loop that the failure path would start: setFleetStatus(!status) fires the
        // listener again with the stored value, and this check ends it.
        if (AppManager.getInstance().getFleetStatus(this.activity) == status) {
            return;
        }
        // The server takes availability as 1 or 0.
        final int intendedStatus = (status) ? 1 : 0;
        // The label changes at once, and the switch is disabled until the response so that a
        // second tap cannot send a competing request.
        this.vFleetStatus.setText(status ? R.string.on_duty_text : R.string.off_duty_text);
        this.vFleetStatus.setEnabled(false);

        final CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this.activity))
                .add("is_available", intendedStatus)
                .build();

        RestClient.getApiInterface(this.activity).changeFleetStatus(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this.activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                vFleetStatus.setEnabled(true);
                // The new status is stored only after the server accepts it, so the stored value
                // always matches the last confirmed state.
                AppManager.getInstance().setFleetStatus(activity, status);
            }

            @Override
            public void failure(APIError error) {
                vFleetStatus.setEnabled(true);
                // Reverts the switch and its label to the previous state.
                setFleetStatus(!status);
            }
        });
    }

    /**
     * This method will set current fleet status to fleet status toggle bar
     *
     * @param isOnline current fleet status
     */
    public void setFleetStatus(boolean isOnline) {
        // setChecked fires the change listener, which toggleFleetStatus ignores when the value
        // equals the stored status.
        this.vFleetStatus.setChecked(isOnline);
        this.vFleetStatus.setText(isOnline ? R.string.on_duty_text : R.string.off_duty_text);
    }

    /**
     * This method will use to enable or disable the map view functionality using view pager
     *
     * @param enable true to enable map view else false to disable map view
     */
    public void enableMapView(boolean enable) {
        // Disables the toggle and swiping between pages together and passes the flag to the list
        // page's setRefresh, so the user stays on the current page.
        this.rlToggleView.setEnabled(enable);
        this.vpTasks.setPagingEnabled(enable);
        this.tasksListFragment.setRefresh(enable);
    }

    /**
     * Synchronized on this fragment, so searches started from several threads run one at a time.
     */
    public synchronized void performSearch(String key) {
        if (timeSortedTasksList == null) {
            return;
        }
        // An empty key restores the filtered view, or the view as sent, which reorders the master
        // list in place.
        if(key.equalsIgnoreCase("")){
            if (filters != null) {
                this.filterTaskByStatus(filters, timeSortedTasksList);
            } else{
                this.sortTasksAsSent(timeSortedTasksList);
                this.manageNoResultLayout(View.GONE);
            }
        }
        else {
            Log.i(TAG, "keys:"+key);
            ArrayList<Task> sourceTasks = new ArrayList<>();
            sourceTasks.addAll(timeSortedTasksList);
            ArrayList<Task> searchedTasksList = new ArrayList<>();
            for (Task sTask : sourceTasks) {
                // Each field is trimmed, lowercased and checked for the lowercased key as a
                // substring; a match in any field keeps the task. For example, key "12" matches
                // job id "4123" or a phone number containing 12.
                boolean isContainKey = sTask.getJobAddress().trim().toLowerCase().contains(key.toLowerCase()) ||
                        sTask.getCustomerName().trim().toLowerCase().contains(key.toLowerCase()) ||
                        sTask.getJob_id().trim().toLowerCase().contains(key.toLowerCase()) ||
                        sTask.getEndTime().trim().toLowerCase().contains(key.toLowerCase()) ||
                        sTask.getJob_description().trim().toLowerCase().contains(key.toLowerCase()) ||
                        sTask.getPhoneNumber().trim().toLowerCase().contains(key.toLowerCase()) ||
                        sTask.getStartTime().trim().toLowerCase().contains(key.toLowerCase()) ||
                        isCustomFieldsContain(sTask, key.toLowerCase());
                Log.i(TAG, "isContainKey:"+isContainKey);
                if (isContainKey) {
                    searchedTasksList.add(sTask);
                }
            }
            if (searchedTasksList.isEmpty()) {
                render(null);
                this.manageNoResultLayout(View.VISIBLE);
            } else {
                // Search results then go through the active filters, so a task must match both to
                // be shown.
                if (filters != null) {
                    this.filterTaskByStatus(filters, searchedTasksList);
                } else {
                    render(searchedTasksList);
                    this.manageNoResultLayout(View.GONE);
                }
            }
        }
    }

    /**
     * A task matches when any custom field's display name, or the value Utils.assign picks from
     * its fleet data and data, contains the already lowercased key.
     */
    private boolean isCustomFieldsContain(Task sTask, String key) {
        boolean isContain = false;
        if (sTask.hasCustomFields()) {
            for (CustomField customField : sTask.getFields().getCustom_field()) {
                if (customField.getDisplayName().toLowerCase().contains(key)
                        || Utils.assign(customField.getFleet_data(), "", customField.getData()).toLowerCase().contains(key)) {
                    isContain = true;
                    break;
                }
            }
        }
        return isContain;
    }

    public void manageNoResultLayout(int visibility) {
        // Takes a View visibility constant such as View.VISIBLE or View.GONE.
        rlNoResults.setVisibility(visibility);
    }

    /**
     * Each cached row for the date holds one task as JSON text; the rows are gathered into a JSON
     * array, decoded with Gson and then rendered through applyFilter. No cached rows empties the
     * master list and both children.
     */
    public void showSavedTask(String date){
        setDateText();
        Realm realm = RealmOperations.getRealmInstance(activity);
        RealmResults<RealmTask> savedTask = realm.where(RealmTask.class).equalTo("date", date).findAll();
        if(savedTask == null || savedTask.size() == 0) {
            timeSortedTasksList = null;
            render(null);
        } else {
            try {
                // The array is wrapped under "data" and read back out, so Gson receives the plain
                // array text.
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                for(RealmTask task : savedTask ) {
                    JSONObject jObject = new JSONObject(task.getTask());
                    jsonArray.put(jObject);
                    Log.i("realm task", "=="+task.getTask());
                }
                jsonObject.put("data", jsonArray);
                timeSortedTasksList = new Gson().fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<ArrayList<Task>>() {}.getType());
                applyFilter();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts to the UI thread so that it can be called from any thread; the OK button's listener
     * does nothing, so the dialog only informs.
     */
    private static void showSyncDialog(final String message, final Activity activity){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DataSyncingDialog dataSyncingDialog = new DataSyncingDialog.Builder(activity)
                        .message(message).button(R.string.ok_text).listener(new DataSyncingDialog.Listener() {
                            @Override
                            public void performPostAlertAction(int purpose, Bundle backpack) {

                            }
                        }).build();
                dataSyncingDialog.show();
            }
        });

    }
}
