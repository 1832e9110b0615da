/*
 * Renders each row of a table custom field as a RecyclerView item. bodyList holds one list of Body
 * cells per row, and head holds the column headers, whose type decides how each cell is drawn. A
 * column of type "status" controls the complete/cancel panel or a result button, and every other
 * column is rendered through TableField. Tapping complete, cancel or undo writes the new status
 * into the cell and calls performSaveAction. That method either stores the change locally through
 * updateDatabase and RealmOperations, or sends it to the server and rolls the cell back on an
 * uncached failure. hitCount counts saves still pending, and getStatus reports it.
 */
package com.bellalia.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.bellalia.R;
import com.bellalia.activities.SubTaskActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.customview.TableField;
import com.bellalia.database.RealmOperations;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.CustomField;
import com.bellalia.model.subtask.Body;
import com.bellalia.model.subtask.Head;
import com.bellalia.model.subtask.TableData;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;

import java.util.ArrayList;
import java.util.List;

public class SubTaskAdapter extends RecyclerView.Adapter<SubTaskAdapter.ViewHolder> {

    private final String TAG = SubTaskAdapter.class.getSimpleName();
    private SubTaskActivity activity;
    /**
     * Holds the outcome of the latest save: UPDATING when a save starts, SUCCESSFUL once stored,
     * FAILED when the server rejects it without caching.
     */
    private Constants.ActionEvent event;
    /**
     * Each row's cells are indexed in the same column order as head, and onBindViewHolder reads
     * head.get(i) for every cell, so a row may not have more cells than head has entries.
     */
    private List<List<Body>> bodyList;
    private final List<Head> head;
    private Context context;
    /**
     * Number of saves started by performSaveAction and not yet finished; every path through it
     * decrements once, either directly or through updateDatabase.
     */
    private int hitCount;

    /**
     * The activity must be a SubTaskActivity or the cast throws. Both lists are kept as given, so
     * status changes made in onClick land in the caller's lists.
     */
    public SubTaskAdapter(Activity activity, @NonNull List<List<Body>> bodyList, @NonNull List<Head> head) {
        this.bodyList = bodyList;
        this.head = head;
        this.activity = (SubTaskActivity) activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View taskItem = LayoutInflater.from(context).inflate(R.layout.layout_subtask_item, null);
        return new ViewHolder(taskItem);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        List<Body> bodyListItem = bodyList.get(position);
        // Holders are recycled, so the previous row's field views must be cleared before this
        // row's fields are appended.
        viewHolder.llTableFields.removeAllViews();
        for (int i = 0; i < bodyListItem.size(); i++) {
            // For each cell, the matching header type decides what happens: a status column only
            // toggles the action panels, and any other column adds a newly rendered TableField
            // view.
            if (head.get(i).getType().equalsIgnoreCase("status")) {
                // Status values: "1" completed, "2" cancelled, anything else still open
                if (activity.getCurrentTask().isEditable() && !activity.getCurrentTaskCustomField().isReadOnly()) {
                    switch (bodyListItem.get(i).getVal("")) {
                        case "1":
                            viewHolder.linearTaskCompleted.setVisibility(View.VISIBLE);
                            viewHolder.llCompleteCancel.setVisibility(View.GONE);
                            viewHolder.btnAction.setBackgroundResource(R.drawable.table_action_completed_button_background);
                            viewHolder.btnAction.setText(R.string.completed);
                            break;
                        case "2":
                            viewHolder.linearTaskCompleted.setVisibility(View.VISIBLE);
                            viewHolder.llCompleteCancel.setVisibility(View.GONE);
                            viewHolder.btnAction.setBackgroundResource(R.drawable.table_action_button_background);
                            viewHolder.btnAction.setText(R.string.canceled_text);
                            break;
                        default:
                            viewHolder.llCompleteCancel.setVisibility(View.VISIBLE);
                            viewHolder.linearTaskCompleted.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.llCompleteCancel.setVisibility(View.GONE);
                    viewHolder.linearTaskCompleted.setVisibility(View.GONE);
                    if (activity.getCurrentTask().isCompleted()) {
                        viewHolder.rlUndo.setVisibility(View.GONE);
                        viewHolder.linearTaskCompleted.setVisibility(View.VISIBLE);
                        switch (bodyListItem.get(i).getVal("")) {
                            case "1":
                                viewHolder.btnAction.setBackgroundResource(R.drawable.table_action_completed_button_background);
                                viewHolder.btnAction.setText(R.string.completed);
                                break;
                            case "2":
                                viewHolder.btnAction.setBackgroundResource(R.drawable.table_action_button_background);
                                viewHolder.btnAction.setText(R.string.canceled_text);
                                break;
                            default:
                                viewHolder.linearTaskCompleted.setVisibility(View.GONE);
                                break;
                        }
                    }
                }
            } else {
                View customField = new TableField(activity).render(bodyListItem.get(i), head.get(i));
                viewHolder.llTableFields.addView(customField);
            }
            // This runs after every cell, so an editable cell hides both panels. A status column
            // later in the same row can still show a panel again.
            if (bodyListItem.get(i).isEditable()) {
                viewHolder.llCompleteCancel.setVisibility(View.GONE);
                viewHolder.linearTaskCompleted.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return bodyList.size();
    }

    /**
     * Holds the row's containers and buttons and handles taps on complete, cancel and undo;
     * btnAction itself gets no listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final Button btnComplete, btnCancel, btnAction;
        private final RelativeLayout rlUndo;
        private LinearLayout llTableFields, linearTaskCompleted, llCompleteCancel;

        public ViewHolder(View itemView) {
            super(itemView);
            llTableFields = (LinearLayout) itemView.findViewById(R.id.llTablesItems);
            linearTaskCompleted = (LinearLayout) itemView.findViewById(R.id.linearTaskCompleted);
            llCompleteCancel = (LinearLayout) itemView.findViewById(R.id.llCompleteCancel);
            btnComplete = (Button) itemView.findViewById(R.id.btnComplete);
            btnCancel = (Button) itemView.findViewById(R.id.btnCancel);
            btnAction = (Button) itemView.findViewById(R.id.btnAction);
            rlUndo = (RelativeLayout) itemView.findViewById(R.id.rlRevert);
            btnComplete.setOnClickListener(this);
            btnCancel.setOnClickListener(this);
            rlUndo.setOnClickListener(this);
            Font.bind(activity, 2, btnCancel, btnComplete, btnAction);
        }

        @Override
        public void onClick(View view) {
            Log.d(TAG, "onClick " + getAdapterPosition() + " ");
            final int position = getAdapterPosition();
            // Between a data change and the next layout the row has no position; the tap is dropped.
            if (position == RecyclerView.NO_POSITION) return;
            // The old status is captured before any change so that a rejected server save can
            // restore it in performSaveAction's failure callback.
            String currentState = bodyList.get(position).get(getStatusPosition(bodyList.get(position))).getVal("");
            Bundle firebaseParams = new Bundle();
            // Each control writes its value into the cell before saving ("0" for undo, "2" for
            // cancel, "1" for complete), so the redraw below already shows the new state.
            // Exceptions are caught per case so that the event logging and the redraw still run.
            switch (view.getId()) {
                case R.id.rlRevert:
                    try {
                        firebaseParams.putString("action", "INITIAL");
                        bodyList.get(position).get(getStatusPosition(bodyList.get(position))).setVal("0");
                        performSaveAction(getStatusPosition(bodyList.get(position)), position, "0", currentState);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.btnCancel:
                    try {
                        firebaseParams.putString("action", "CANCELLED");
                        bodyList.get(position).get(getStatusPosition(bodyList.get(position))).setVal("2");
                        performSaveAction(getStatusPosition(bodyList.get(position)), position, "2", currentState);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.btnComplete:
                    try {
                        firebaseParams.putString("action", "COMPLETED");
                        bodyList.get(position).get(getStatusPosition(bodyList.get(position))).setVal("1");
                        performSaveAction(getStatusPosition(bodyList.get(position)), position, "1", currentState);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            AppManager.getInstance().logFirebaseEvent("custom_field_table_status",
                    firebaseParams);
            // Redraws every row so the panels reflect the status that was just written.
            notifyDataSetChanged();
        }
    }

    /**
     * headPosition is the column index and itemPosition the row index. hitCount goes up before
     * either path so getStatus reports the save as pending until a callback or updateDatabase
     * brings it back down.
     */
    private void performSaveAction(final int headPosition, final int itemPosition, final String value, final String currentState) {
        hitCount++;
        event = Constants.ActionEvent.UPDATING;
        if (AppManager.getInstance().isCachingRequired(activity)) {
            updateDatabase(value, itemPosition, headPosition);
            // Row and column are passed to the Realm update as strings.
            RealmOperations.updateSubTask(activity, activity.getCurrentTaskCustomField().getLabel(), activity.getCurrentTask().getJob_id(), value, itemPosition + "", headPosition + "");
        } else {
            // The server request identifies the cell by field label, job id, row and column, and
            // it also carries the device's current latitude and longitude.
            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("custom_field_label", activity.getCurrentTaskCustomField().getLabel())
                    .add("data", value)
                    .add("job_id", activity.getCurrentTask().getJob_id())
                    .add("row", itemPosition)
                    .add("col", headPosition)
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();
            RestClient.getApiInterface(activity).updateTableFields(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    // On success the activity's table data gets the same value and is serialised
                    // back into the field's fleet_data JSON; bodyList was already updated in
                    // onClick.
                    event = Constants.ActionEvent.SUCCESSFUL;
                    try {
                        TableData tableData = activity.getSubTasks();
                        tableData.getBody().get(itemPosition).get(headPosition).setVal(value);
                        activity.getCurrentTaskCustomField().setFleet_data(new Gson().toJson(tableData));
                        Log.e(TAG, "performSaveAction: " + tableData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    hitCount--;
                }

                @Override
                public void failure(APIError error) {
                    // Depending on the error's status code, the change is either stored locally
                    // just as on the offline path, or marked FAILED, with the cell reset to its
                    // earlier value and the list redrawn.
                    if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                        // updateDatabase already decrements hitCount
                        updateDatabase(value, itemPosition, headPosition);

                        RealmOperations.updateSubTask(activity, activity.getCurrentTaskCustomField().getLabel(), activity.getCurrentTask().getJob_id(), value, itemPosition + "", headPosition + "");
                    } else {
                        event = Constants.ActionEvent.FAILED;
                        bodyList.get(itemPosition).get(headPosition).setVal(currentState);
                        notifyDataSetChanged();
                        hitCount--;
                    }
                }
            });
        }
    }

    /**
     * Writes the value into the activity's table data, stores it as JSON on the current custom
     * field and decrements hitCount, so callers must have incremented it first. It then swaps that
     * field into the task's field list by label and persists the whole task through Realm.
     */
    public void updateDatabase(String value, int itemPosition, int headPosition) {
        event = Constants.ActionEvent.SUCCESSFUL;
        CustomField customField = activity.getCurrentTaskCustomField();
        try {
            TableData tableData = activity.getSubTasks();
            tableData.getBody().get(itemPosition).get(headPosition).setVal(value);
            customField.setFleet_data(new Gson().toJson(tableData));
            Log.e(TAG, "performSaveAction: " + tableData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        hitCount--;

        ArrayList<CustomField> customFields = activity.getCurrentTask().getFields().getCustom_field();
        for (int i = 0; i < customFields.size(); i++) {
            CustomField field = customFields.get(i);
            // Fields are matched by label and only the first match is replaced. If none matches,
            // the list is left as is, but the task is still written to Realm.
            if (field.getLabel().equals(customField.getLabel())) {
                customFields.set(i, customField);
                Log.e(TAG, "CustomField Changed");
                break;
            }
        }

        RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
    }


    /**
     * True while any save is pending. For example, two taps with one server reply still
     * outstanding leave hitCount at 1.
     */
    public boolean getStatus() {
        if (hitCount > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the index of the first header of type "status", scanning no further than the row's
     * own cell count. It returns 0 when no such header exists, so a table without a status column
     * would write its status into column 0.
     */
    public int getStatusPosition(List<Body> bodies) {
        int position = 0;
        for (int i = 0; i < bodies.size(); i++) {
            if (head.get(i).getType().equalsIgnoreCase("status")) {
                position = i;
                break;
            }
        }
        return position;

    }
}
