/*
 * Shows the items of a checklist custom field as checkboxes and saves each tap. A tap flips the
 * item's stored check value and serialises the whole list to JSON. When caching is required, the
 * JSON is written to the local database straight away. Otherwise it is posted to the server, and
 * the clicked box is disabled until the reply arrives. On success, the task's custom field takes
 * the new JSON. On a network error with caching enabled, the save falls back to the database; on
 * any other failure, the box and item are flipped back. hitCount is shared by all of these paths
 * and counts saves still in flight, which getStatus reports.
 */
package com.bellalia.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bellalia.CheckListActivity;
import com.bellalia.R;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Codes;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.database.RealmOperations;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.CustomField;
import com.bellalia.model.CustomFieldCheckListItem;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.MultipartParams;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.utility.DateUtils;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;

import java.util.ArrayList;

/**
 * This is the <code>RecyclerViewAdapter</code> to show and update check list values.
 */
public class CheckListAdapter extends RecyclerView.Adapter<CheckListAdapter.ViewHolder> {

    /**
     * The instance of the CheckListActivity
     **/
    private CheckListActivity activity;
    /**
     * The instance of the context to get context of the view
     **/
    private Context context;
    /**
     * The instance of the List to Store and Populate the data of
     * CustomFieldCheckListItem
     **/

    private ArrayList<CustomFieldCheckListItem> checkListItems;
    /**
     * Raised on each tap and lowered when that save ends, whether by server success, non-network
     * failure, or the database path. It stays above zero only while a save is pending.
     */
    private int hitCount;


    /**
     * The activity must be a CheckListActivity; any other Activity makes this cast throw
     * ClassCastException.
     */
    public CheckListAdapter(Activity activity,
                            @NonNull ArrayList<CustomFieldCheckListItem> checkListItems) {
        this.checkListItems = checkListItems;
        this.activity = (CheckListActivity) activity;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View taskItem = LayoutInflater.from(context).
                inflate(R.layout.layout_checklist_item, null);
        return new ViewHolder(taskItem);
    }

    private final String TAG = CheckListAdapter.class.getSimpleName();

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        final CustomFieldCheckListItem checkListItem = checkListItems.get(position);
        viewHolder.cbCheckListItem.setText(checkListItem.getValue());
        // The item is read back as a boolean here but written as text ("true"/"false") in the
        // click handler.
        viewHolder.cbCheckListItem.setChecked(checkListItem.getCheck());
        Log.i("getCheck", "==" + position + " " + checkListItem.getCheck()
        );
        // A checkbox is disabled when the task cannot be edited or the field is read-only.
        if (!activity.getCurrentTask().isEditable()
                || activity.getCurrentTaskCustomField().isReadOnly()) {
            viewHolder.cbCheckListItem.setEnabled(false);
        }
        viewHolder.cbCheckListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("onClick", "==" + viewHolder.cbCheckListItem.isChecked());
                // Counting happens before the save starts, so getStatus reports a pending save
                // from the moment of the tap.
                hitCount++;
                // Concatenating with "" stores the new state as text. For example, ticking a box
                // stores "true".
                checkListItem.setCheck(viewHolder.cbCheckListItem.isChecked() + "");
                performSaveAction(v, viewHolder.pbCheckList, viewHolder.cbCheckListItem, checkListItem);

            }
        });
    }

    @Override
    public int getItemCount() {
        return checkListItems.size();
    }

    /**
     * Records the stage of the latest save: UPDATING while a request is out, SUCCESSFUL once
     * stored.
     */
    private Constants.ActionEvent event;

    private void performSaveAction(final View view, final ProgressBar progressBar,
                                   final AppCompatCheckBox cbCheckListItem,
                                   final CustomFieldCheckListItem checkListItem) {
        // Serialises every item, not only the tapped one, so each save sends the full checklist
        // state. For example, a list of three items gives a JSON array of three objects.
        final String data = new Gson().toJson(checkListItems,
                new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
                }.getType());
        Log.e(TAG, "performSaveAction: " + data);
        // When caching is required, the save goes straight to the local database without a network
        // call.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            updateDatabase(data);
        } else {
            event = Constants.ActionEvent.UPDATING;
            progressBar.setVisibility(View.VISIBLE);
            // Disabling the tapped view blocks a repeat tap until this request succeeds or fails.
            view.setEnabled(false);
            // The request carries the token, the field label, the JSON, the job id and the
            // device's current coordinates.
            MultipartParams params = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("custom_field_label", activity.getCurrentTaskCustomField().getLabel())
                    .add("data", data)
                    .add("job_id", activity.getCurrentTask().getJob_id())
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();

            RestClient.getApiInterface(activity).
                    updateCustomFields(params.getMap()).
                    enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                        @Override
                        public void success(CommonResponse commonResponse) {
                            event = Constants.ActionEvent.SUCCESSFUL;
                            CustomField customField =
                                    activity.getCurrentTaskCustomField();
                            // The server accepted the JSON, so it becomes the field's stored and
                            // updated value, and the field no longer needs an update.
                            customField.setFleet_data(data);
                            customField.setUpdatedValue(data);
                            customField.setNeedsUpdate(false);
                            hitCount--;
                            progressBar.setVisibility(View.GONE);
                            view.setEnabled(true);
                        }

                        @Override
                        public void failure(APIError error) {
                            progressBar.setVisibility(View.GONE);
                            view.setEnabled(true);
                            // A network error with caching enabled keeps the change locally;
                            // updateDatabase marks it for a later sync.
                            if (AppManager.getInstance().isCachingEnable(activity) && Codes.StatusCode.get(error.getStatusCode()) == Codes.StatusCode.NETWORK_ERROR) {
                                // updateDatabase decrements the pending hit count itself
                                updateDatabase(data);
                            } else {
                                hitCount--;
                                // Undoes the tap: the item takes the opposite of what the box
                                // shows, then the box is flipped to match. For example, a box that
                                // was just ticked ends unticked with the item holding "false".
                                checkListItem.setCheck(!cbCheckListItem.isChecked() + "");
                                cbCheckListItem.setChecked(!cbCheckListItem.isChecked()
                                );
                            }
                        }
                    });
        }

    }

    /**
     * Returns true while at least one save has not finished.
     */
    public boolean getStatus() {
        return hitCount > 0;
    }

    /**
     * Stores the JSON on the current custom field, marks the field for a later sync, and stamps it
     * with the current local time. It then puts the field back into the task's field list and
     * writes the task to Realm. It also ends one pending save.
     */
    public void updateDatabase(String data) {
        event = Constants.ActionEvent.SUCCESSFUL;
        CustomField customField = activity.getCurrentTaskCustomField();
        customField.setFleet_data(data);
        customField.setUpdatedValue(data);
        customField.setNeedsUpdate(false);
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));

        hitCount--;
        ArrayList<CustomField> customFieldArrayList =
                activity.getCurrentTask().getFields().getCustom_field();

        // Only the first field whose label matches is replaced; if none matches, the list is left
        // as it was before the task is written.
        for (int i = 0; i < customFieldArrayList.size(); i++) {
            final CustomField field = customFieldArrayList.get(i);
            if (field.getLabel().equals(customField.getLabel())) {
                customFieldArrayList.set(i, customField);
                Log.e(TAG, "CustomField Changed");
                break;
            }
        }
        // The whole current task is written, including the field replaced above.
        RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private AppCompatCheckBox cbCheckListItem;
        private ProgressBar pbCheckList;

        public ViewHolder(View itemView) {
            super(itemView);
            cbCheckListItem = (AppCompatCheckBox) itemView.findViewById(R.id.cbCheckListItem);
            // The font is applied once per holder, when the holder is created, not on every bind.
            cbCheckListItem.setTypeface(Font.getRegular(activity));
            pbCheckList = (ProgressBar) itemView.findViewById(R.id.pbCheckList);
        }
    }

}
