/*
 * Supplies ViewPager pages, one card per Task in the given list, filled with the task's customer
 * name, time, address, status and type label. Tapping a card opens TaskActivity for a result when
 * the task is completed or its vertical is not 1; otherwise it opens TaxiActivity, but only while
 * AppManager reports the fleet status as on. Each page's root view serves as its own page key,
 * which isViewFromObject and destroyItem rely on. The list is kept by reference, so callers edit
 * it and then call notifyDataSetChanged, and getItemPosition makes every page rebuild at that
 * point.
 */
package com.bellalia.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.activities.TaxiActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.model.Task;
import com.bellalia.utility.Font;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;

import java.util.ArrayList;

public class TasksOnMapAdapter extends PagerAdapter {

    private Activity activity;
    /**
     * The same list the caller passed in, not a copy; its size is the page count and a page
     * position indexes it directly.
     */
    private ArrayList<Task> tasksList;
    private LayoutInflater layoutInflater;

    public TasksOnMapAdapter(Activity activity, ArrayList<Task> tasks) {
        this.activity = activity;
        this.tasksList = tasks;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return tasksList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with attachToRoot false so the view is added to the container only at the end,
        // after its fields and listener are set.
        View taskItemView = layoutInflater.inflate(R.layout.layout_task_item, container, false);

        TextView tvCustomerName = (TextView) taskItemView.findViewById(R.id.tvCustomerName);
        LinearLayout llCustomerName = (LinearLayout) taskItemView.findViewById(R.id.llCustomerName);
        TextView tvTaskTime = (TextView) taskItemView.findViewById(R.id.tvTaskTime);
        TextView tvTaskType = (TextView) taskItemView.findViewById(R.id.tvTaskType);
        TextView tvTaskAddress = (TextView) taskItemView.findViewById(R.id.tvTaskAddress);
        TextView tvTaskStatus = (TextView) taskItemView.findViewById(R.id.tvTaskStatus);
        RelativeLayout rlTask = (RelativeLayout) taskItemView.findViewById(R.id.rlTask);

        Font.bind(activity, 0, tvCustomerName, tvTaskType, tvTaskAddress, tvTaskStatus);
        tvTaskTime.setTypeface(Font.getMedium(activity));

        final Task task = tasksList.get(position);

        // An empty customer name hides the whole name row; setText below still runs, on the hidden
        // view.
        if (task.getCustomerName().isEmpty()) {
            llCustomerName.setVisibility(View.GONE);
        }
        tvCustomerName.setText(task.getCustomerName());
        tvTaskTime.setText(task.getTimeOfTask(activity).toLowerCase());
        tvTaskAddress.setText(task.getJobAddress());

        tvTaskStatus.setText(task.getTaskStatusDescription());
        Utils.setBackground(tvTaskStatus, task.getTaskStatusDrawable(activity));

        Constants.TaskType taskType = task.getTaskType();
        // Only delivery and pick-up tasks show a coloured type label; any other type removes the
        // label from the layout with GONE.
        if (taskType == Constants.TaskType.DELIVERY || taskType == Constants.TaskType.PICK_UP) {
            tvTaskType.setText(task.getTaskTypeText(activity));
            Utils.setBackground(tvTaskType, task.getTaskTypeColor(activity));
        } else {
            tvTaskType.setVisibility(View.GONE);
        }

        rlTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open task details unless this is an active taxi task (vertical 1)
                if (task.isCompleted() || task.getVertical() != 1) {
                    AppManager.getInstance().logFirebaseEvent("task_map_view_task_detail");
                    Bundle bundle = new Bundle();
                    // The task goes in the Bundle keyed by the Task class name, so the opened
                    // screen must read it back with that same key.
                    bundle.putParcelable(Task.class.getName(), task);
                    Transition.transitForResult(activity, TaskActivity.class, 507, bundle);

                } else {
                    // If fleet status is false, the user only gets a snackbar asking them to go on
                    // duty, and no screen opens.
                    if (!AppManager.getInstance().getFleetStatus(activity)) {
                        Utils.snackBar(activity, activity.getString(R.string.switch_to_on_duty), 2);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(Task.class.getName(), task);
                        Transition.transit(activity, TaxiActivity.class, bundle);
                    }
                }
            }
        });

        // The same view that is added is returned as the page key, matching the identity check in
        // isViewFromObject and the cast in destroyItem.
        container.addView(taskItemView);
        return taskItemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as changed, so notifyDataSetChanged destroys and
        // re-inflates all current cards and none show stale task data.
        return POSITION_NONE;
    }
}
