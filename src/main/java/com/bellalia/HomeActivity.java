/*
 * Switches one container among the tasks, calendar and notifications fragments by hiding all three
 * and showing one, and records the visible one in currentFragment. That field drives back
 * handling, the action-bar toggles, the notification badge and what is saved on rotation. onCreate
 * reads the fleet info and binds views in init. On recreation it then re-attaches the fragments
 * the FragmentManager restored and picks the saved one, before initFragments adds any that are
 * missing and commits the hide/show. Search text goes to the tasks fragment on every edit, and
 * results from started activities are routed by request code to refresh tasks, start a task or
 * apply changed fleet settings.
 */
package com.bellalia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalia.activities.ProfileActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.database.NotificationOperations;
import com.bellalia.dialog.ProgressDialog;
import com.bellalia.dialog.TaskNotificationDialog;
import com.bellalia.fragment.home.CalendarFragment;
import com.bellalia.fragment.home.NotificationsFragment;
import com.bellalia.fragment.home.TasksFragment;
import com.bellalia.model.FleetInfo;
import com.bellalia.model.Task;
import com.bellalia.utility.DateUtils;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;

import java.util.ArrayList;

/**
 * Hosts the tasks, calendar and notifications fragments together with the action bar and search bar.
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener, TaskNotificationDialog.Listener, TextWatcher {

    /**
     * All three fragments are added once to the same container. Switching screens only hides and
     * shows them, so each keeps its instance across switches.
     */
    private CalendarFragment calendarFragment;
    private TasksFragment tasksFragment;
    private NotificationsFragment notificationsFragment;

    private RelativeLayout rlActionBar, rlSearchBar, rlHomeActivityParent, rlBackView, rlSearch, rlClear;
    private RelativeLayout relBadge, rlBack;
    private LinearLayout rlHome, llControls, llToday;
    private View vNotifications;

    private ImageView imgBack;
    private EditText etSearch;
    private TextView tvDayMonth;
    private TextView tvNotificationCount;
    /**
     * Holds one of the three fragment fields. It is null until onCreate restores it or
     * initFragments defaults it to the tasks fragment. instanceof checks on it decide back
     * handling, badge counting and the value onSaveInstanceState stores.
     */
    private Fragment currentFragment;
    private FleetInfo fleetInfo;
    private FragmentManager fragmentManager;
    public AppManager appManager;
    /**
     * Time in milliseconds of the last back press that showed the exit hint. It starts at zero, so
     * the first press in a session always shows the hint.
     */
    private long lastBackPressed;
    private boolean isSearchInProgress;

    /**
     * These ids are used as case labels in onClick. That compiles only because they are final
     * fields initialised from constant R ids.
     */
    private final int iHome = R.id.llHome, iMenu = R.id.rlMenu, iSearch = R.id.rlSearch, iBackFromSearch = R.id.rlBack,
            iClear = R.id.rlClear, iBack = R.id.rlBackView, iToday = R.id.llToday,
            iViewNotifications = R.id.rlNotifications;
    private final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        init(savedInstanceState);

        // On recreation the FragmentManager has already re-added the old fragments. They are
        // picked up here so that initFragments does not add duplicates that would stack in the
        // container.
        if (savedInstanceState != null) {
            for (Fragment fragment : fragmentManager.getFragments())
                if (fragment instanceof TasksFragment) {
                    tasksFragment = (TasksFragment) fragment;
                    Log.e(TAG, "TasksFragment found");
                } else if (fragment instanceof CalendarFragment) {
                    calendarFragment = (CalendarFragment) fragment;
                    Log.e(TAG, "CalendarFragment found");
                } else if (fragment instanceof NotificationsFragment) {
                    notificationsFragment = (NotificationsFragment) fragment;
                    Log.e(TAG, "NotificationsFragment found");
                }

            // Written by onSaveInstanceState. If nothing was stored, the tasks fragment is
            // assumed.
            Constants.HomeActivityFragment currentFragmentName = (Constants.HomeActivityFragment) savedInstanceState.getSerializable("current_fragment");
            if (currentFragmentName == null)
                currentFragmentName = Constants.HomeActivityFragment.TASKS_FRAGMENT;

            // If the chosen fragment was not among the restored ones, its field is still null
            // here. currentFragment then stays null and initFragments falls back to the tasks
            // fragment.
            switch (currentFragmentName) {
                case TASKS_FRAGMENT:
                    currentFragment = tasksFragment;
                    break;
                case CALENDAR_FRAGMENT:
                    currentFragment = calendarFragment;
                    break;
                case NOTIFICATIONS_FRAGMENT:
                    currentFragment = notificationsFragment;
                    break;
            }

            toggleTaskViews(currentFragment instanceof CalendarFragment);
        }

        // Runs for both fresh and restored starts. Only fragments whose fields are still null get
        // created and added.
        initFragments();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The enum constant is saved rather than the fragment itself, and onCreate maps it back to
        // the matching restored instance. It stays null if currentFragment is none of the three.
        Constants.HomeActivityFragment currentFragmentName = null;

        if (currentFragment instanceof TasksFragment)
            currentFragmentName = Constants.HomeActivityFragment.TASKS_FRAGMENT;
        else if (currentFragment instanceof CalendarFragment)
            currentFragmentName = Constants.HomeActivityFragment.CALENDAR_FRAGMENT;
        else if (currentFragment instanceof NotificationsFragment)
            currentFragmentName = Constants.HomeActivityFragment.NOTIFICATIONS_FRAGMENT;

        outState.putSerializable("current_fragment", currentFragmentName);
        // Saving fleetInfo here lets init read it from the saved bundle instead of the launch
        // intent after recreation.
        outState.putParcelable(FleetInfo.class.getName(), fleetInfo);

        super.onSaveInstanceState(outState);
    }

    private void init(Bundle savedInstanceState) {
        appManager = AppManager.getInstance();
        fragmentManager = getSupportFragmentManager();

        try {
            // A saved state takes precedence over the intent extras. If no extras were passed,
            // bundle is null and the resulting exception falls back to the copy held by
            // AppManager.
            Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
            fleetInfo = bundle.getParcelable(FleetInfo.class.getName());
        } catch (Exception e) {
            fleetInfo = appManager.getFleetInfo();
        }

        // The resolved value is pushed back to AppManager so other screens share it. If the bundle
        // lacked the key, getParcelable returned null and that null is stored.
        appManager.setFleetInfo(fleetInfo);

        // Action bar
        rlActionBar = findViewById(R.id.rlActionBar);
        rlSearchBar = findViewById(R.id.rlSearchBar);
        rlHomeActivityParent = findViewById(R.id.rlHomeActivityParent);
        rlBackView = findViewById(R.id.rlBackView);
        rlBackView.setOnClickListener(this);

        // Today toggle button
        llToday = findViewById(R.id.llToday);
        llToday.setOnClickListener(this);

        TextView tvTodayDate = findViewById(R.id.tvTodayDate);
        tvTodayDate.setText(DateUtils.getInstance().getTodaysDate("dd"));

        TextView tvToday = findViewById(R.id.tvToday);

        // bottom view
        llControls = findViewById(R.id.llControls);

        // Search
        etSearch = findViewById(R.id.etSearch);
        etSearch.clearFocus();
        // Every change to the field runs afterTextChanged. This includes the setText calls in
        // showSearchBar and for the clear button, so each of those also triggers a search.
        etSearch.addTextChangedListener(this);
        etSearch.setTypeface(Font.getRegular(this));

        rlSearch = findViewById(R.id.rlSearch);
        rlSearch.setOnClickListener(this);

        rlBack = findViewById(R.id.rlBack);
        rlBack.setOnClickListener(this);

        rlClear = findViewById(R.id.rlClear);
        rlClear.setOnClickListener(this);

        //notification
        RelativeLayout rlNotifications = findViewById(R.id.rlNotifications);
        rlNotifications.setOnClickListener(this);

        //Calender view
        tvDayMonth = findViewById(R.id.tvDayMonth);
        rlHome = findViewById(R.id.llHome);
        rlHome.setOnClickListener(this);

        // The action bar colour comes from the current festival theme's resource.
        Constants.FestivalTheme theme = Constants.FestivalTheme.getTheme();
        rlActionBar.setBackgroundResource(theme.action_bar_color);
        imgBack = findViewById(R.id.imgBack);
        vNotifications = findViewById(R.id.vNotifications);
        relBadge = findViewById(R.id.relBadge);
        tvNotificationCount = findViewById(R.id.tvNotificationCount);
        findViewById(R.id.rlMenu).setOnClickListener(this);

        Font.bind(this, 0, tvDayMonth, tvNotificationCount, tvToday, tvTodayDate);
    }

    private void initFragments() {
        // These are non-null only when onCreate found the fragments among the restored ones.
        boolean isTasksFragmentAdded = tasksFragment != null;
        boolean isCalendarFragmentAdded = calendarFragment != null;
        boolean isNotificationsFragmentAdded = notificationsFragment != null;

        int iContainer = R.id.flContainer;
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (!isCalendarFragmentAdded)
            transaction.add(iContainer, calendarFragment = new CalendarFragment());
        if (!isTasksFragmentAdded)
            transaction.add(iContainer, tasksFragment = new TasksFragment());
        if (!isNotificationsFragmentAdded)
            transaction.add(iContainer, notificationsFragment = new NotificationsFragment());


        // All three are hidden in one transaction and then only the current one is shown. This
        // leaves exactly one visible after the commit, whatever hidden state restored fragments
        // came back with.
        transaction.hide(tasksFragment);
        transaction.hide(calendarFragment);
        transaction.hide(notificationsFragment);

        if (currentFragment == null)
            currentFragment = tasksFragment;

        transaction.show(currentFragment);

        // Allowing state loss lets the switch run even after the state has been saved. Such a
        // change can be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();

        toggleTaskViews(currentFragment instanceof CalendarFragment);
        vNotifications.setBackgroundResource(R.drawable.ic_notification_bell);
        manageNotificationBadge();
    }

    @Override
    public void onClick(View v) {
        // Each known id maps to one screen action. Clicks from any other view fall through and do
        // nothing.
        switch (v.getId()) {
            case iBackFromSearch:
                closeSearchBar();
                break;

            case iClear:
                etSearch.setText("");
                break;

            case iHome:
                showCalendarFragment();
                break;

            case iBack:
                // The back arrow in the calendar's bar returns to the task list without reloading
                // it.
                showTasksFragment(null);
                break;

            case iSearch:
                showSearchBar();
                break;

            case iViewNotifications:
                showNotifications();
                break;

            case iMenu:
                openProfileScreen();
                break;

            case iToday:
                AppManager.getInstance().logFirebaseEvent("today_task_icon");
                // Passes the text before the first space of today's date string as the day to
                // load.
                showTasksFragment(DateUtils.getInstance().getTodaysDate().split(" ")[0]);
                break;
        }
    }


    private void openProfileScreen() {
        AppManager.getInstance().logFirebaseEvent("task_list_action_icon_profile");
        Bundle extras = new Bundle();
        extras.putParcelable(FleetInfo.class.getName(), getFleetInfo());

        // Request code 530 is handled in onActivityResult, which reads the updated fleet info back
        // from the result.
        Transition.transitForResult(this, ProfileActivity.class, 530, extras);
    }

    private void showSearchBar() {
        AppManager.getInstance().logFirebaseEvent("task_list_search_icon");
        rlActionBar.setVisibility(View.GONE);
        rlSearchBar.setVisibility(View.VISIBLE);
        // Search always starts empty. The setText below fires afterTextChanged, which keeps the
        // clear button hidden and runs an empty search on the tasks fragment.
        rlClear.setVisibility(View.GONE);
        etSearch.requestFocus();
        Utils.showSoftKeyboard(this);
        etSearch.setText("");
        // Search applies only to the task list, so the calendar or notifications screen is left
        // for it first.
        if (currentFragment instanceof CalendarFragment || currentFragment instanceof NotificationsFragment) {
            showTasksFragment(null);
        }

        // The map view is closed and disabled while searching. closeSearchBar enables it again.
        if (tasksFragment.isMapView()) {
            tasksFragment.showMapView(false);
        }

        tasksFragment.enableMapView(false);
    }

    /**
     * Shows the calendar fragment, or re-renders the current month if it is already shown
     */
    public void showCalendarFragment() {
        AppManager.getInstance().logFirebaseEvent("task_list_calendar_icon");

        // If the calendar is already visible, no transaction is made and the current month is
        // re-rendered. Otherwise the calendar slides in from the right.
        if (currentFragment instanceof CalendarFragment)
            calendarFragment.renderCurrentMonth();
        else
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.right_in, R.anim.left_out)
                    .hide(notificationsFragment)
                    .hide(tasksFragment)
                    .show(calendarFragment)
                    .commitAllowingStateLoss();

        // Set in both branches, so a second tap on the home button while the calendar shows only
        // re-renders the month.
        currentFragment = calendarFragment;

        toggleTaskViews(true);
    }

    /**
     * Shows tasks fragment and optionally loads tasks for specific date
     *
     * @param date date to load tasks for, or null to keep the current list
     */
    public void showTasksFragment(String date) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Leaving the calendar slides the screens the opposite way and logs the calendar back
        // event. The system back key and the calendar's back arrow both reach this path.
        if (currentFragment instanceof CalendarFragment) {
            transaction.setCustomAnimations(R.anim.left_in, R.anim.right_out);
            AppManager.getInstance().logFirebaseEvent("task_calendar_view_android_back");
        } else
            transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out);

        transaction.hide(notificationsFragment)
                .hide(calendarFragment)
                .show(tasksFragment)
                .commitAllowingStateLoss();

        // With null the list keeps what it already shows. A non-null date loads that day's tasks.
        if (date != null)
            tasksFragment.loadTasksFor(date, true);  // Load tasks if date not null

        currentFragment = tasksFragment;

        toggleTaskViews(false);
    }

    /**
     * Switches b/w notification fragment and previous fragment
     */
    private void showNotifications() {
        // A second tap on the icon returns to the screen stored in the icon's tag when
        // notifications were opened. That is the calendar if the tag says so, and the task list
        // otherwise.
        if (currentFragment instanceof NotificationsFragment) {
            Constants.HomeActivityFragment tag = (Constants.HomeActivityFragment) vNotifications.getTag();

            vNotifications.setBackgroundResource(R.drawable.ic_notification_bell);

            if (tag == Constants.HomeActivityFragment.CALENDAR_FRAGMENT)
                showCalendarFragment();
            else
                showTasksFragment(null);

            manageNotificationBadge();
        } else {
            AppManager.getInstance().logFirebaseEvent("task_list_notification_icon");
            boolean isCalendarFragment = currentFragment instanceof CalendarFragment;

            // While notifications are shown, the icon becomes a list button and the badge is
            // hidden. manageNotificationBadge skips counting in this state, so the badge stays
            // hidden.
            vNotifications.setBackgroundResource(R.drawable.list_view_btn);
            relBadge.setVisibility(View.GONE);
            // Remembers the screen to go back to, which the first branch reads on the next tap.
            vNotifications.setTag(isCalendarFragment ? Constants.HomeActivityFragment.CALENDAR_FRAGMENT : Constants.HomeActivityFragment.TASKS_FRAGMENT);

            currentFragment = notificationsFragment;

            notificationsFragment.onRefresh();

            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.left_in, R.anim.right_out)
                    .hide(calendarFragment)
                    .hide(tasksFragment)
                    .show(notificationsFragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // On the task list, back first closes the map view, then the search bar, and only then
        // asks for a double press to exit. On any other screen it returns to the task list.
        if (currentFragment instanceof TasksFragment) {
            if (tasksFragment.isMapView()) {
                tasksFragment.showMapView(false);
                AppManager.getInstance().logFirebaseEvent("task_map_view_android_back");
            } else if (rlSearchBar.getVisibility() == View.VISIBLE)
                closeSearchBar();
            else {
                AppManager.getInstance().logFirebaseEvent("task_list_android_back");
                long currentTimeStamp = System.currentTimeMillis();

                // For example, with lastBackPressed 0, a press at 10000 shows the hint and stores
                // 10000. A press at 11500 (gap 1500) then exits, while a press at 12500 instead
                // (gap 2500) shows the hint again.
                if (currentTimeStamp - lastBackPressed > 2000) {
                    Utils.snackBar(this, getString(R.string.tap_again_to_exit_text), rlHomeActivityParent, 2);
                    lastBackPressed = currentTimeStamp;
                } else {
                    Transition.exit(this);
                }
            }
        } else
            showTasksFragment(null);
    }

    private void toggleTaskViews() {
        Constants.HomeActivityFragment tag = (Constants.HomeActivityFragment) imgBack.getTag();

        switch (tag) {
            case TASKS_FRAGMENT:
                showTasksFragment(null);
                break;
            case CALENDAR_FRAGMENT:
                showCalendarFragment();
                break;
        }
    }

    /**
     * Calendar mode shows the back arrow and today button and hides the home button and bottom
     * controls; task mode does the reverse. imgBack's tag records the other screen, and the bell
     * icon and badge are reset on every switch.
     */
    private void toggleTaskViews(boolean isCalendar) {
        rlBackView.setVisibility(isCalendar ? View.VISIBLE : View.GONE);
        rlHome.setVisibility(isCalendar ? View.GONE : View.VISIBLE);
        llControls.setVisibility(isCalendar ? View.GONE : View.VISIBLE);
        llToday.setVisibility(isCalendar ? View.VISIBLE : View.GONE);
        imgBack.setTag(isCalendar ? Constants.HomeActivityFragment.TASKS_FRAGMENT : Constants.HomeActivityFragment.CALENDAR_FRAGMENT);

        vNotifications.setBackgroundResource(R.drawable.ic_notification_bell);
        manageNotificationBadge();
    }

    public FleetInfo getFleetInfo() {
        return fleetInfo;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled, so a cancelled activity changes nothing here.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 507 is the request code used for TaskActivity, which the 519 case below starts.
                // A reload flag triggers a full refresh of all three fragments before the returned
                // tasks are applied.
                case 507:
                    Bundle extras = data.getExtras();
                    boolean isReloadTasks = extras.getBoolean("reload_tasks_list", false);

                    if (isReloadTasks) {
                        onTaskStatusChanged(0, null);
                    }

                    updateTaskOffline(extras.getParcelableArrayList(Task.class.getName()));
                    break;

                case 519:

                    // When the result asks to start the task now, TaskActivity opens with request
                    // code 507, so its result comes back to the case above. Any exception while
                    // starting it is printed and the reload check still runs.
                    if (data.getExtras().getBoolean("start_now", false)) {
                        try {
                            Bundle extra = new Bundle();
                            extra.putParcelable(Task.class.getName(), data.getExtras().getParcelable(Task.class.getName()));
                            Transition.transitForResult(this, TaskActivity.class, 507, extra);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    boolean isRefresh = data.getExtras().getBoolean("reload_tasks_list", false);
                    Log.i(TAG, "isRefresh ==" + isRefresh);

                    if (isRefresh) {
                        refreshTasksFragment();
                    }
                    break;

                // Hide the schedule button unless the task was scheduled
                case 529:
                    boolean scheduleVisibilityStatus = data.getExtras().getBoolean("is_view_scheduled", false);

                    if (!scheduleVisibilityStatus)
                        calendarFragment.hideScheduleButton();

                    break;

                // The profile screen's result replaces fleetInfo, the tasks fragment is told its
                // settings changed, and AppManager receives the new value.
                case 530:
                    fleetInfo = data.getParcelableExtra(FleetInfo.class.getName());
                    tasksFragment.onSettingsChanged();
                    AppManager.getInstance().setFleetInfo(fleetInfo);
                    break;
            }
        }
    }

    private void updateTaskOffline(ArrayList<Task> tasksList) {
        Log.e(TAG, "updateTaskOffline: " + tasksList.toString());
        tasksFragment.update(tasksList);
    }

    @Override
    public void onTaskStatusChanged(int purpose, Bundle backpack) {
        ProgressDialog.show(this);
        refreshTasksFragment();
        calendarFragment.reloadCurrentMonth();
        notificationsFragment.onRefresh();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // AppManager is paused before super.onPause, and the soft keyboard is hidden so it does
        // not stay open after leaving.
        appManager.pause(this);
        Utils.hideSoftKeyboard(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        appManager.resume(this);
        // The online status is read again on each resume and passed to the tasks fragment. This
        // activity is then registered with AppManager as the task notification listener.
        setFleetStatus(appManager.getFleetStatus(this));
        appManager.registerTaskNotificationListener(this);
    }

    public void refreshTasksFragment() {
        tasksFragment.reloadTasks();
    }

    public NotificationsFragment getNotificationsFragment() {
        return notificationsFragment;
    }

    public void setFleetStatus(boolean isOnline) {
        tasksFragment.setFleetStatus(isOnline);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The clear button is shown only while the text is non-empty. Every edit, including
        // clearing, reruns the search with the full current text.
        if (editable.length() > 0) {
            rlClear.setVisibility(View.VISIBLE);
        } else {
            rlClear.setVisibility(View.GONE);
        }

        tasksFragment.performSearch(editable.toString());
    }

    public void closeSearchBar() {
        // Has no effect when the bar is already closed. Otherwise it restores the map view, clears
        // the search results and hides the no-result layout.
        if (rlSearchBar.getVisibility() == View.VISIBLE) {
            Utils.hideSoftKeyboard(this);
            rlSearchBar.setVisibility(View.GONE);
            rlActionBar.setVisibility(View.VISIBLE);
            tasksFragment.enableMapView(true);
            tasksFragment.performSearch("");
            tasksFragment.manageNoResultLayout(View.GONE);
        }
    }

    public void manageNotificationBadge() {
        // Posting to the UI thread lets callers on other threads update the badge views. When
        // called from the UI thread, runOnUiThread runs the code at once.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The count is not shown while notifications are on screen, so the badge
                    // hidden in showNotifications stays hidden.
                    if (!(currentFragment instanceof NotificationsFragment)) {
                        NotificationOperations notificationOperations = new NotificationOperations
                                (HomeActivity.this);

                        // The badge number is the size of the full notification list from the
                        // database. Any exception is printed and leaves the badge unchanged.
                        int notificationCount = notificationOperations.getAllNotifications().size();

                        if (notificationCount > 0) {
                            relBadge.setVisibility(View.VISIBLE);
                            tvNotificationCount.setText(notificationCount + "");
                        } else {
                            relBadge.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void showSnackbar(String message, int type) {
        // A null message shows the not-connected text instead.
        Utils.snackBar(this, message == null ? getString(R.string.not_connected_to_internet_text) : message, rlHomeActivityParent, type);
    }


    /**
     * Sets the title text shown in the action bar's date view.
     */
    public void setDateText(String titleDate) {
        tvDayMonth.setText(titleDate);
    }

    public void setSearchIconEnable(boolean enable) {
        // Disabling the search button stops showSearchBar from being reached through clicks.
        rlSearch.setEnabled(enable);
    }

}
