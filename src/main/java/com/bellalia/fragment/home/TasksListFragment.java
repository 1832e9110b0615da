/*
 * Shows the day's tasks as a vertical list inside a swipe-to-refresh container and offers buttons
 * for creating a new task. A parent TasksFragment is attached through setParent, told once the
 * views are bound, asked to reload when the user refreshes, and pushes results back through
 * showLoading and render. Which create-task control appears, a single button or an expandable menu
 * of three, depends on the layout type and create-task flag of the host HomeActivity's FleetInfo.
 * Choosing a menu entry writes a layout type into that shared FleetInfo before AddTaskActivity is
 * started with it.
 */
package com.bellalia.fragment.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.bellalia.HomeActivity;
import com.bellalia.R;
import com.bellalia.activities.addNewTask.AddTaskActivity;
import com.bellalia.adapter.TasksAsListAdapter;
import com.bellalia.appdata.AppManager;
import com.bellalia.model.FleetInfo;
import com.bellalia.model.Task;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;
import com.bellalia.utility.NetworkUtils;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;

import java.util.ArrayList;

public class TasksListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
    private final String TAG = "TasksListFragment";
    private TextView tvMessage;
    private RecyclerView rvTasks;
    private LinearLayout rlMessage;
    private SwipeRefreshLayout srlRefreshTasks;
    private TasksAsListAdapter tasksAdapter;
    private TasksFragment tasksFragment;
    private View vRefresh;
    private HomeActivity activity;
    /**
     * Holds the message container's id so the click switch can compare against it as a case label.
     */
    private final int iRefresh = R.id.rlMessage;
    private FloatingActionButton fabAddTask;
    private FloatingActionsMenu menuMultipleActions;
    private FloatingActionButton fabActionDelivery;
    private View vOverLay;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tasks_list, container, false);
    }

    @Override
    public void onViewCreated(View parentView, @Nullable Bundle savedInstanceState) {
        init(parentView);
    }

    /**
     * Binds every view and listener, then notifies the parent. The notice comes last, so any
     * render or showLoading call the parent makes in response finds the views already set.
     */
    private void init(View parentView) {
        Log.e(TAG, "init");
        activity = (HomeActivity) getActivity();
        srlRefreshTasks = (SwipeRefreshLayout) parentView.findViewById(R.id.srlRefreshTasks);
        srlRefreshTasks.setOnRefreshListener(this);
        tvMessage = (TextView) parentView.findViewById(R.id.tvMessage);
        tvMessage.setTypeface(Font.getRegular(activity));
        rlMessage = (LinearLayout) parentView.findViewById(R.id.rlMessage);
        rlMessage.setOnClickListener(this);
        vOverLay = parentView.findViewById(R.id.vOverLay);
        vOverLay.setOnClickListener(this);
        fabAddTask = (FloatingActionButton) parentView.findViewById(R.id.fabAddTask);
        fabAddTask.setOnClickListener(this);
        fabAddTask.setIcon(R.drawable.add_icon);
        menuMultipleActions = (FloatingActionsMenu) parentView.findViewById(R.id.multiple_actions);
        menuMultipleActions.setOnFloatingActionsMenuUpdateListener(this);
        FloatingActionButton fabActionPickup = (FloatingActionButton) parentView.findViewById(R.id.action_pickup);
        fabActionPickup.setSize(FloatingActionButton.SIZE_MINI);
        fabActionPickup.setOnClickListener(this);
        fabActionPickup.setIcon(R.drawable.createt_pickup_task);
        FloatingActionButton fabActionBoth = (FloatingActionButton) parentView.findViewById(R.id.action_both);
        fabActionBoth.setSize(FloatingActionButton.SIZE_MINI);
        fabActionBoth.setOnClickListener(this);
        fabActionBoth.setIcon(R.drawable.create_task_both);
        fabActionDelivery = (FloatingActionButton) parentView.findViewById(R.id.action_delivery);
        fabActionDelivery.setSize(FloatingActionButton.SIZE_MINI);
        fabActionDelivery.setIcon(R.drawable.create_delivery_task);
        fabActionDelivery.setOnClickListener(this);
        vRefresh = parentView.findViewById(R.id.vRefresh);
        rvTasks = (RecyclerView) parentView.findViewById(R.id.rvTasks);
        rvTasks.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The parent is told only if setParent ran before the view was created; otherwise no
        // notice is sent.
        if (tasksFragment != null) {
            Log.e(TAG, "initialized");
            tasksFragment.onInitializationCompleted(this);
        }
        manageCreateTaskIcon();
    }

    /**
     * A null list shows the no-tasks message and the tap-to-refresh view, and hides the list
     * container. A non-null list, even an empty one, gets a new adapter each time.
     */
    public void render(ArrayList<Task> tasksList) {
        // Called first to stop the spinner; in the null branch the message text and visibility it
        // sets are then overwritten.
        showLoading(false);
        if (tasksList == null) {
            tvMessage.setText(R.string.no_tasks_for_the_day_text);
            Utils.setVisibility(View.VISIBLE, tvMessage, vRefresh);
            srlRefreshTasks.setVisibility(View.GONE);
        } else {
            srlRefreshTasks.setVisibility(View.VISIBLE);
            // The activity may not have been cast yet if render arrives before init, so it is
            // fetched again here.
            if (activity == null) {
                activity = (HomeActivity) getActivity();
            }
            tasksAdapter = new TasksAsListAdapter(activity, tasksList);
            rvTasks.setAdapter(tasksAdapter);
        }
    }

    /**
     * Always hides the tap-to-refresh view, so tapping the message does nothing after this until
     * render(null) shows it again.
     */
    public void showLoading(boolean isShowLoading) {
        Log.e(TAG, "showLoading: " + isShowLoading);
        srlRefreshTasks.setRefreshing(isShowLoading);
        rvTasks.setVisibility(isShowLoading ? View.GONE : View.VISIBLE);
        tvMessage.setVisibility(isShowLoading ? View.VISIBLE : View.GONE);
        vRefresh.setVisibility(View.GONE);
        // The text is reset even when hiding the message, so render must set its own text
        // afterwards.
        tvMessage.setText(R.string.please_wait_text);
    }

    public void setParent(TasksFragment tasksFragment) {
        this.tasksFragment = tasksFragment;
    }

    /**
     * Depends on setParent having been called, since the parent is dereferenced without a check.
     */
    @Override
    public void onRefresh() {
        AppManager.getInstance().logFirebaseEvent("task_list_refresh_task_list");
        tasksFragment.reloadTasks();
    }

    /**
     * Redraws the current adapter's rows without replacing the list; before the first non-null
     * render there is no adapter and nothing happens.
     */
    public void refresh() {
        if (tasksAdapter != null)
            tasksAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The reload runs only while the tap-to-refresh view is showing, that is after an
            // empty render; the analytics event is logged on every tap.
            case iRefresh:
                if (vRefresh.getVisibility() == View.VISIBLE) {
                    showLoading(true);
                    onRefresh();
                }
                AppManager.getInstance().logFirebaseEvent("task_list_no_tasks_refresh");
                break;
            case R.id.multiple_actions:
                AppManager.getInstance().logFirebaseEvent("task_list_new_task");
                break;
            case R.id.action_pickup:
                AppManager.getInstance().logFirebaseEvent("task_list_add_task_create_pickup");
                // Each menu entry writes its layout type into the activity's shared FleetInfo
                // before it is passed on, for example 3 here, 4 for delivery and 0 for both. The
                // plain add button leaves the current type as it is.
                activity.getFleetInfo().setLayoutType(String.valueOf(3));
                startCreateTaskActivity();
                // Collapsing afterwards also triggers onMenuCollapsed, which hides the overlay.
                menuMultipleActions.collapse();
                break;
            case R.id.action_delivery:
                AppManager.getInstance().logFirebaseEvent("task_list_create_task_delivery");
                activity.getFleetInfo().setLayoutType(String.valueOf(4));
                startCreateTaskActivity();
                menuMultipleActions.collapse();
                break;
            case R.id.action_both:
                AppManager.getInstance().logFirebaseEvent("task_list_add_task_create_both");
                activity.getFleetInfo().setLayoutType(String.valueOf(0));
                startCreateTaskActivity();
                menuMultipleActions.collapse();
                break;
            case R.id.fabAddTask:
                AppManager.getInstance().logFirebaseEvent("task_list_new_task");
                startCreateTaskActivity();
                break;
        }
    }

    /**
     * When offline only a snackbar is shown and nothing is started. When online the FleetInfo is
     * passed under its class name as key, with request code 519, so the result returns to the
     * activity's onActivityResult.
     */
    public void startCreateTaskActivity() {
        if (!NetworkUtils.isDeviceOnline(activity)) {
            activity.showSnackbar(null, 0);
        } else {
            Bundle extras = new Bundle();
            extras.putParcelable(FleetInfo.class.getName(), activity.getFleetInfo());
            Transition.transitForResult(activity, AddTaskActivity.class, 519, extras);
        }
    }

    /**
     * The overlay covers the screen while the menu is open; because it has this fragment as its
     * click listener, taps on it are consumed.
     */
    @Override
    public void onMenuExpanded() {
        vOverLay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMenuCollapsed() {
        vOverLay.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Collapses the menu when state is saved so it is not left open, with its overlay, when
        // the fragment comes back.
        super.onSaveInstanceState(outState);
        menuMultipleActions.collapse();
    }

    /**
     * Types 0, 3 and 4 show the three-entry menu; types 1 and 2 show the single add button. With
     * creation disabled or any other type, neither visibility is changed and the layout's defaults
     * remain. Any exception, such as a null FleetInfo, is printed and ignored.
     */
    public void manageCreateTaskIcon() {
        try {
            if (activity.getFleetInfo().isCreateTaskEnable()) {
                switch (activity.getFleetInfo().getLayoutType()) {
                    case 0:
                        fabAddTask.setVisibility(View.GONE);
                        menuMultipleActions.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        fabAddTask.setVisibility(View.GONE);
                        menuMultipleActions.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        fabAddTask.setVisibility(View.GONE);
                        menuMultipleActions.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        menuMultipleActions.setVisibility(View.GONE);
                        fabAddTask.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        menuMultipleActions.setVisibility(View.GONE);
                        fabAddTask.setVisibility(View.VISIBLE);
                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the swipe gesture on or off without changing whether the spinner is showing.
     */
    public void setRefresh(boolean enable) {
        srlRefreshTasks.setEnabled(enable);
    }
}
