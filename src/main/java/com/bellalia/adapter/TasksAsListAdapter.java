/*
 * Binds Task objects to task cards in a RecyclerView, filling in customer name, time, address,
 * status and, for deliveries and pick-ups, a type label. Each card slides and fades in the first
 * time its task is bound; the flag for this is stored on the Task, so scrolling back does not
 * replay it. Tapping a card either opens the taxi screen for an open task with vertical 1, or
 * opens the task detail screen for a result.
 */
package com.bellalia.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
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

public class TasksAsListAdapter extends RecyclerView.Adapter<TasksAsListAdapter.ViewHolder> {

    private Activity activity;
    private ArrayList<Task> tasksList;
    /**
     * Taken from the parent in onCreateViewHolder; onBindViewHolder uses it for the status
     * drawable and fonts, so it is set before any bind.
     */
    private Context context;

    public TasksAsListAdapter(Activity activity, @NonNull ArrayList<Task> tasksList) {
        this.activity = activity;
        this.tasksList = tasksList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View taskItem = inflater.inflate(R.layout.layout_task_item, parent, false);
        return new ViewHolder(taskItem);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        final Task task = tasksList.get(position);
        // An empty customer name hides the whole name row. Its visibility is set in both branches
        // because the holder may come from a row where it was hidden.
        if (task.getCustomerName().isEmpty()) {
            viewHolder.llCustomerName.setVisibility(View.GONE);
        } else {
            viewHolder.llCustomerName.setVisibility(View.VISIBLE);
        }
        viewHolder.tvCustomerName.setText(task.getCustomerName());

        // The formatted time is shown in lower case.
        viewHolder.tvTaskTime.setText(task.getTimeOfTask(activity).toLowerCase());

        viewHolder.tvTaskAddress.setText(task.getJobAddress());
        viewHolder.tvTaskStatus.setText(task.getTaskStatusDescription());
        Utils.setBackground(viewHolder.tvTaskStatus,
                task.getTaskStatusDrawable(context));

        Constants.TaskType taskType = task.getTaskType();
        // Only DELIVERY and PICK_UP get a coloured type label. Other types hide it explicitly so
        // that a recycled card does not keep an earlier task's label.
        if (taskType == Constants.TaskType.DELIVERY || taskType == Constants.TaskType.PICK_UP) {
            viewHolder.tvTaskType.setText(task.getTaskTypeText(activity));
            Utils.setBackground(viewHolder.tvTaskType,
                    task.getTaskTypeColor(activity));

            viewHolder.tvTaskType.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tvTaskType.setVisibility(View.GONE);
        }
        Font.bind(context, 0,
                viewHolder.tvCustomerName, viewHolder.tvTaskType,
                viewHolder.tvTaskAddress, viewHolder.tvTaskStatus);
        viewHolder.tvTaskTime.setTypeface(Font
                .getMedium(context));
        // The animation runs only while the task's flag is false. The flag is set right after, so
        // each Task animates once, however often its card is rebound.
        if (!task.isAnimate()) {
            translateY(viewHolder.getTaskView());
            task.setAnimate(true);
        }
        viewHolder.rlTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An open task with vertical 1 goes to TaxiActivity, but only when the fleet is on
                // duty; otherwise a snackbar is shown and the method returns before hiding the
                // keyboard. Every other task logs an event and opens TaskActivity for a result
                // with request code 507. In both cases the task travels as a Parcelable keyed by
                // the Task class name.
                if (!task.isCompleted() && task.getVertical() == 1) {
                    if (!AppManager.getInstance().getFleetStatus(activity)) {
                        Utils.snackBar(activity, activity.getString(R.string.switch_to_on_duty), 2);
                        return;
                    } else {
                        Bundle extras = new Bundle();
                        extras.putParcelable(Task.class.getName(), task);
                        Transition.transit(activity, TaxiActivity.class, extras);
                    }
                } else {
                    AppManager.getInstance()
                            .logFirebaseEvent("task_list_task_card");
                    Bundle extras = new Bundle();
                    extras.putParcelable(Task.class.getName(), task);
                    Transition.transitForResult(activity, TaskActivity.class,
                            507, extras);
                }
                Utils.hideSoftKeyboard(activity);
            }
        });
    }


    /**
     * Runs two animators together for 300 ms with the same easing: the card moves from 200 pixels
     * below its place up to it and fades from transparent to opaque.
     */
    private void translateY(View taskView) {

        final int DURATION = 300;

        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

        ObjectAnimator translationAnimation = ObjectAnimator.ofFloat(taskView, "translationY", 200, 0);
        translationAnimation.setDuration(DURATION);
        translationAnimation.setInterpolator(interpolator);
        translationAnimation.start();

        ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(taskView, "alpha", 0, 1);
        fadeAnimation.setDuration(DURATION);
        fadeAnimation.setInterpolator(interpolator);
        fadeAnimation.start();
    }

    @Override
    public int getItemCount() {
        return tasksList.size();
    }

    /**
     * Caches the card's child views; taskView is the whole item view, which is the one animated in
     * translateY.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvCustomerName;
        private TextView tvTaskTime;
        private TextView tvTaskType;
        private TextView tvTaskAddress;
        private TextView tvTaskStatus;
        private LinearLayout llCustomerName;
        private View taskView;
        private RelativeLayout rlTask;

        public ViewHolder(View itemView) {
            super(itemView);
            this.taskView = itemView;
            tvCustomerName = (TextView) itemView.findViewById(R.id.tvCustomerName);
            tvTaskTime = (TextView) itemView.findViewById(R.id.tvTaskTime);
            tvTaskType = (TextView) itemView.findViewById(R.id.tvTaskType);
            tvTaskAddress = (TextView) itemView.findViewById(R.id.tvTaskAddress);
            tvTaskStatus = (TextView) itemView.findViewById(R.id.tvTaskStatus);
            llCustomerName = (LinearLayout) itemView.findViewById(R.id.llCustomerName);
            rlTask = (RelativeLayout) itemView.findViewById(R.id.rlTask);
        }

        public View getTaskView() {
            return taskView;
        }
    }
}
