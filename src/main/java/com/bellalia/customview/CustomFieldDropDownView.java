/*
 * Shows a custom field with a fixed list of choices as a label over a Spinner, and saves each new
 * choice to the server or to the local database. The constructor inflates the layout from the
 * hosting TaskActivity and makes a tap on the outer row open the Spinner. render builds the
 * choices with a placeholder at index 0, finds the stored value's index and selects it.
 * onItemSelected then decides whether a selection is a real change and, if so, calls
 * performSaveAction. lastPosition is the shared state: it holds the Spinner index of the value
 * last taken as saved, and a failed request rolls back to it.
 */
package com.bellalia.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.database.RealmOperations;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.CustomField;
import com.bellalia.model.CustomFieldDropDownItem;
import com.bellalia.model.Task;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.MultipartParams;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.utility.DateUtils;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;
import com.bellalia.utility.Utils;

import java.util.ArrayList;

public class CustomFieldDropDownView implements CustomField.Listener, AdapterView.OnItemSelectedListener {

    private final String TAG = CustomFieldDropDownView.class.getSimpleName();
    private TaskActivity activity;
    private View view;
    private View vDownArrow;
    private TextView tvCustomFieldLabel, tvDropDownValue;
    private ImageView imgLock;
    private RelativeLayout rlDropDownParent, rlDropDown;
    private Spinner spnCustomFieldValues;
    private Task task;
    /**
     * Spinner index of the saved choice: 0 is the placeholder, and item i of the dropdown list
     * sits at i + 1.
     */
    private int lastPosition = 0;
    private ProgressBar vProgress;
    /**
     * Null until a save starts; getStatus returns it as it stands.
     */
    private Constants.ActionEvent event;
    private CustomField customField;

    public CustomFieldDropDownView(Context context) {
        activity = (TaskActivity) context;
        if (activity != null) {
            task = activity.getCurrentTask();

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.layout_custom_field_drop_down, null);
            vProgress = (ProgressBar) view.findViewById(R.id.vProgress);
            imgLock = (ImageView) view.findViewById(R.id.imgLock);
            tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
            tvCustomFieldLabel.setTypeface(Font.getMedium(activity));

            spnCustomFieldValues = (Spinner) view.findViewById(R.id.spnCustomFieldValues);
            rlDropDownParent = (RelativeLayout) view.findViewById(R.id.rlDropDownParent);
            // The visible row isn't the Spinner itself, so a tap on it is forwarded with
            // performClick to open the Spinner's list.
            rlDropDownParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    spnCustomFieldValues.performClick();
                }
            });
            rlDropDown = (RelativeLayout) view.findViewById(R.id.rlDropDown);
            tvDropDownValue = (TextView) view.findViewById(R.id.tvDropDownValue);
            tvDropDownValue.setTypeface(Font.getRegular(activity));
            vDownArrow = view.findViewById(R.id.vDownArrow);
        }
    }

    public View render(CustomField customField) {
        this.customField = customField;
        customField.setListener(this);

        // A read-only field or a task that can't be edited hides the dropdown row, shows the lock
        // icon and disables the row's tap.
        boolean isReadOnly = customField.isReadOnly() || !task.isEditable();
        rlDropDownParent.setEnabled(!isReadOnly);
        imgLock.setVisibility(isReadOnly ? View.VISIBLE : View.GONE);
        rlDropDown.setVisibility(isReadOnly ? View.GONE : View.VISIBLE);
        String displayText = Utils.assign(customField.getDisplayName(), activity.getString(R.string.custom_field_text));
        if(customField.isMandatory()){
            displayText = displayText + " <font color=\"red\">*</font>";
        }
        tvCustomFieldLabel.setText(Utils.fromHtml(displayText));
        String data = Utils.assign(customField.getFleet_data());
        Log.e(TAG, "render: data="+data );
        ArrayList<CustomFieldDropDownItem> dropDownItems = customField.getDropdown();
        // With no dropdown list, the Spinner gets no adapter and the value label is not set.
        if (dropDownItems != null) {
            int keys = dropDownItems.size();
            // One extra slot holds the placeholder at index 0, so list item i is shown at index i
            // + 1.
            String values[] = new String[keys + 1];
            values[0] = activity.getString(R.string.select_text);

            for (int i = 0; i < keys; i++) {
                String value = dropDownItems.get(i).getValue();
                values[i+1] = value;
                // Matching trims both sides and ignores case, and when several items match, the
                // last one wins. Example: items "A" and "B" with stored " b" give values
                // [placeholder, "A", "B"] and lastPosition 2.
                if(data.trim().equalsIgnoreCase(value.trim())){
                    lastPosition = i+1;
                }
            }
            // An empty stored value on a mandatory field is flagged as needing an update, with an
            // empty updated value.
            if(data.equalsIgnoreCase("") && customField.isMandatory()){
                customField.setNeedsUpdate(true);
                customField.setUpdatedValue("");
            }
            tvDropDownValue.setText(data.equalsIgnoreCase("") ? activity.getString(R.string.select_text) : data);
            ArrayAdapter arrayAdapter = new ArrayAdapter(activity, R.layout.layout_custom_field_drop_down_list_item, values);
            spnCustomFieldValues.setAdapter(arrayAdapter);
            // The listener is set before setSelection, so the selection made here can reach
            // onItemSelected. There the position is 0 or equal to lastPosition, so no request is
            // sent.
            spnCustomFieldValues.setOnItemSelectedListener(this);
            spnCustomFieldValues.setSelection(lastPosition);
        }
        return view;
    }

    private void performSaveAction(final String data, final int position) {
        Log.e(TAG, "performSaveAction: "+data);
        // When caching is required, the choice is stored locally at once, with no request and no
        // progress shown.
        if (!AppManager.getInstance().isCachingRequired(activity)) {
            vDownArrow.setVisibility(View.GONE);
            vProgress.setVisibility(View.VISIBLE);
            // The row's tap stays disabled and event stays UPDATING until the callback runs.
            rlDropDownParent.setEnabled(false);
            event = Constants.ActionEvent.UPDATING;
            MultipartParams multipartParams = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("custom_field_label", customField.getLabel())
                    .add("data", data)
                    .add("job_id", task.getJob_id())
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();
            RestClient.getApiInterface(activity).updateCustomFields(multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    event = Constants.ActionEvent.SUCCESSFUL;
                    customField.setFleet_data(data);
                    customField.setUpdatedValue(data);
                    // needsUpdate follows whether the saved value is empty: an empty choice leaves
                    // the field flagged, and any other choice clears the flag.
                    customField.setNeedsUpdate(data.isEmpty());
                    vProgress.setVisibility(View.INVISIBLE);
                    vDownArrow.setVisibility(View.VISIBLE);
                    rlDropDownParent.setEnabled(true);
                    // Recording the index here makes a later reselection of the same item only a
                    // label refresh in onItemSelected.
                    lastPosition = position;
                    //update database
                    RealmOperations.updateTaskIfExist(activity, task);
                }

                @Override
                public void failure(APIError error) {
                    // event is set to FAILED first and is overwritten with SUCCESSFUL only when
                    // the status code still calls for caching and the value is stored locally.
                    event = Constants.ActionEvent.FAILED;
                    if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                        updateCfAndDb(data);
                        event = Constants.ActionEvent.SUCCESSFUL;
                    } else {
                        // On a real failure, the label and the spinner go back to the item at
                        // lastPosition, which only a success moves forward, or to the placeholder,
                        // so picking the failed item again retries the save.
                        if(lastPosition != 0) {
                            tvDropDownValue.setText(customField.getDropdown().get(lastPosition - 1).getValue());
                        }else {
                            tvDropDownValue.setText(activity.getString(R.string.select_text));
                        }
                        // Setting the selection back re-enters onItemSelected with a position that
                        // is 0 or equal to lastPosition, so the rollback only resets state and
                        // sends no further request.
                        spnCustomFieldValues.setSelection(lastPosition);
                    }
                    vProgress.setVisibility(View.GONE);
                    vDownArrow.setVisibility(View.VISIBLE);
                    rlDropDownParent.setEnabled(true);
                }
            });
        } else {
            updateCfAndDb(data);
        }
    }

    /**
     * Used by the offline path and the cache-on-failure path. Besides what a server success
     * stores, it sets needsSync, stamps the time as "yyyy-MM-dd HH:mm:ss" and writes through
     * updateRealmDatabase.
     */
    private void updateCfAndDb(String data) {
        customField.setFleet_data(data);
        customField.setUpdatedValue(data);
        customField.setNeedsUpdate(data.isEmpty());
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        RealmOperations.updateRealmDatabase(activity, task);
    }

    @Override
    public Object getView() {
        return this;
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return event;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long l) {
        Log.e(TAG, "onItemSelected: position="+position+", last_position="+lastPosition);
        // Selections on a completed task are ignored entirely, whereas render decides read-only
        // state with isEditable.
        if(!task.isCompleted()) {
            // Picking the placeholder only moves lastPosition to 0; the label stays as it was, and
            // nothing is saved or cleared.
            if (position == 0) {
                lastPosition = position;
            } else if (position == lastPosition) {
                if (position != 0) {
                    tvDropDownValue.setText(customField.getDropdown().get(position - 1).getValue());
                } else {
                    customField.setNeedsUpdate(true);
                    customField.setFleet_data("");
                    customField.setUpdatedValue("");
                }
                Log.e(TAG, "onItemSelected: returned");
            } else {
                // Any other index is a new choice: the label shows it at once, and position - 1
                // maps back into the dropdown list. For example, position 1 saves item 0, "A", and
                // passes 1 as the index to record on success.
                tvDropDownValue.setText(customField.getDropdown().get(position - 1).getValue());
                Log.e(TAG, "onItemSelected: not returned");
                performSaveAction(customField.getDropdown().get(position - 1).getValue(), position);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }
}
