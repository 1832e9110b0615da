/*
 * Shows eight checkboxes, one per task status, that edit the status list held in Filters. init
 * reads the host FilterActivity's current list of status strings, converts each one to an int,
 * maps it to a TaskStatus and ticks the matching box. applyFilter rebuilds the list from the
 * ticked boxes, and clearFilter unticks every box and stores an empty list. Filters holds statuses
 * as strings, so values go through Utils.toInt on the way in and are turned back into strings on
 * the way out. The host must be a FilterActivity, because init casts getActivity() to that type.
 */
package com.bellalia.fragment.filter;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bellalia.FilterActivity;
import com.bellalia.R;
import com.bellalia.appdata.Constants;
import com.bellalia.listener.FilterListener;
import com.bellalia.model.Filters;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;
import com.bellalia.utility.Utils;

import java.util.ArrayList;

public class FilterByStatusFragment extends Fragment implements FilterListener {
    private static final String TAG = FilterByStatusFragment.class.getSimpleName();
    private FilterActivity activity;
    /**
     * Each box stands for one TaskStatus constant; the pairing is fixed by the switch in init and
     * the if chain in applyFilter, and both must be changed together.
     */
    private AppCompatCheckBox cbAssigned, cbAccepetdAcknowledged, cbDecline, cbStarted, cbCanceled, cbArrived, cbSuccessful, cbFailed;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filter_status, container, false);
    }

    @Override
    public void onViewCreated(View parentView, @Nullable Bundle savedInstanceState) {
        init(parentView);
    }

    private void init(View parentView) {
        activity = (FilterActivity) getActivity();

        cbAssigned = (AppCompatCheckBox) parentView.findViewById(R.id.cbAssigned);
        cbAccepetdAcknowledged = (AppCompatCheckBox) parentView.findViewById(R.id.cbAcceptedAcknowledge);
        cbDecline = (AppCompatCheckBox) parentView.findViewById(R.id.cbDecline);
        cbStarted = (AppCompatCheckBox) parentView.findViewById(R.id.cbStarted);
        cbCanceled = (AppCompatCheckBox) parentView.findViewById(R.id.cbCancel);
        cbArrived = (AppCompatCheckBox) parentView.findViewById(R.id.cbArrived);
        cbSuccessful = (AppCompatCheckBox) parentView.findViewById(R.id.cbSuccessful);
        cbFailed = (AppCompatCheckBox) parentView.findViewById(R.id.cbFailed);
        Font.bind(getActivity(), 0, cbAssigned, cbAccepetdAcknowledged, cbDecline, cbStarted, cbCanceled, cbArrived, cbSuccessful, cbFailed);

        Log.i(TAG, " status : "+activity.getFilters().getTaskStatusList());

        // This loop only ticks boxes and never unticks any, so a box whose status is absent keeps
        // its state from the layout. A duplicate entry ticks the same box again. A status that has
        // no case below is ignored.
        for (String status : activity.getFilters().getTaskStatusList()) {
            switch (Constants.TaskStatus.getTaskStatusByValue(Utils.toInt(status))) {
                case ASSIGNED:
                    cbAssigned.setChecked(true);
                    break;

                case STARTED:
                    cbStarted.setChecked(true);
                    break;

                case SUCCESSFUL:
                    cbSuccessful.setChecked(true);
                    break;

                case FAILED:
                    cbFailed.setChecked(true);
                    break;

                case ARRIVED:
                    cbArrived.setChecked(true);
                    break;

                case ACCEPTED:
                    cbAccepetdAcknowledged.setChecked(true);
                    break;

                case DECLINED:
                    cbDecline.setChecked(true);
                    break;

                case CANCELED:
                    cbCanceled.setChecked(true);
                    break;

            }
        }
    }

    /*Apply State Filters */
    @Override
    public void applyFilter(Filters filters) {

        // The list order follows the order of the checks below, not the order in which the user
        // ticked the boxes. For example, ticking Failed and then Assigned yields the ASSIGNED
        // value first and the FAILED value second. With nothing ticked, the list is empty, which
        // is the same result clearFilter stores.
        ArrayList<String> alstTaskStatusSelected = new ArrayList<>();

        if (cbAssigned.isChecked()) {
            // Appending "" turns the status value into the string form that init later parses back
            // with Utils.toInt.
            alstTaskStatusSelected.add(Constants.TaskStatus.ASSIGNED.value + "");
        }

        if (cbAccepetdAcknowledged.isChecked()) {
            alstTaskStatusSelected.add(Constants.TaskStatus.ACCEPTED.value + "");
        }

        if (cbDecline.isChecked()) {
            alstTaskStatusSelected.add(Constants.TaskStatus.DECLINED.value + "");
        }

        if (cbStarted.isChecked()) {
            alstTaskStatusSelected.add(Constants.TaskStatus.STARTED.value + "");
        }

        if (cbCanceled.isChecked()) {
            alstTaskStatusSelected.add(Constants.TaskStatus.CANCELED.value + "");
        }

        if (cbArrived.isChecked()) {
            alstTaskStatusSelected.add(Constants.TaskStatus.ARRIVED.value + "");
        }

        if (cbSuccessful.isChecked()) {
            alstTaskStatusSelected.add(Constants.TaskStatus.SUCCESSFUL.value + "");
        }

        if (cbFailed.isChecked()) {
            alstTaskStatusSelected.add(Constants.TaskStatus.FAILED.value + "");
        }

        // The whole list is replaced, so any status unticked since init no longer appears in
        // filters.
        filters.setTaskStatusList(alstTaskStatusSelected);
    }

    @Override
    public void clearFilter(Filters filters) {
        // Unticking every box makes the screen match the empty list stored below, so an
        // applyFilter right after this also produces an empty list.
        cbAssigned.setChecked(false);
        cbAccepetdAcknowledged.setChecked(false);
        cbDecline.setChecked(false);
        cbStarted.setChecked(false);
        cbCanceled.setChecked(false);
        cbArrived.setChecked(false);
        cbSuccessful.setChecked(false);
        cbFailed.setChecked(false);

        filters.setTaskStatusList(new ArrayList<String>());
    }
}
