/*
 * Shows one boolean custom field of the current task as a label and a tappable check icon, and
 * saves each toggle either to the server or to the local database. The constructor inflates the
 * layout from the hosting TaskActivity. render must run next: it binds the CustomField, registers
 * this object as the field's listener and draws the stored state. Each tap flips the icon, records
 * the new value on the field and calls performSaveAction, which picks the network path or the
 * local-cache path. The icon's tag and lastData carry the checked state between calls, and event
 * exposes the save state through getStatus.
 */
package com.bellalia.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.database.RealmOperations;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.CustomField;
import com.bellalia.model.Task;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.MultipartParams;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.utility.DateUtils;
import com.bellalia.utility.Font;
import com.bellalia.utility.Utils;

public class CustomFieldCheckBox implements View.OnClickListener, CustomField.Listener{


    private final String TAG = this.getClass().getSimpleName();
    private TaskActivity activity;
    private View view;
    private View vCheckbox;
    private TextView tvCustomFieldLabel;
    private ProgressBar vProgress;
    private RelativeLayout rlCheckbox;
    private Task task;
    /**
     * Null until render marks a locked field SUCCESSFUL or a save starts; getStatus returns it as
     * it stands.
     */
    private Constants.ActionEvent event;
    /**
     * The value last taken as saved, which is the string form of the boolean after a save; onClick
     * compares the new state against it to set needsUpdate.
     */
    private String lastData;
    private CustomField customField;

    /**
     * The context must be a TaskActivity, since it is cast to one; the views are looked up once
     * here and reused by render.
     */
    public CustomFieldCheckBox(Context context){
        activity = (TaskActivity)context;
        if(activity != null) {
            task  = activity.getCurrentTask();
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.layout_custom_field_checkbox,null);
            vProgress = (ProgressBar) view.findViewById(R.id.vProgress);
            rlCheckbox = (RelativeLayout) view.findViewById(R.id.rlCheckbox);
            vCheckbox = view.findViewById(R.id.vCheckbox);
            tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
            tvCustomFieldLabel.setTypeface(Font.getMedium(activity));
        }
    }

    public View render(CustomField instance){
        customField = instance;
        customField.setListener(this);
        String displayText = Utils.assign(customField.getDisplayName(), "Custom Field");
        if(customField.isMandatory()){
            // The asterisk is HTML, so the label goes through Utils.fromHtml rather than being set
            // as plain text.
            displayText = displayText + " <font color=\"red\">*</font>";
        }
        tvCustomFieldLabel.setText(Utils.fromHtml(displayText));
        lastData = Utils.assign(customField.getFleet_data(), "", customField.getData());
        // Only a stored value equal to "true", ignoring case, shows as checked; anything else,
        // including an empty string, shows unchecked, and the field's stored values are cleared to
        // "".
        if(lastData.equalsIgnoreCase("true")){
            vCheckbox.setBackgroundResource(R.drawable.custom_field_check_icon);
            // The drawable id kept as the tag is what onClick and the failure handler read to
            // learn the current state, since the view itself has no checked property.
            vCheckbox.setTag(R.drawable.custom_field_check_icon);
        }else {
            vCheckbox.setBackgroundResource(R.drawable.custom_field_uncheck_icon);
            vCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
            customField.setFleet_data("");
            customField.setData("");
            customField.setUpdatedValue("");
        }
        // A field that can't be edited gets a disabled row and reports SUCCESSFUL at once, without
        // any save.
        if(!task.isEditable() || customField.isReadOnly()) {
            enableControls(false);
            event = Constants.ActionEvent.SUCCESSFUL;
        }
        rlCheckbox.setOnClickListener(this);
        return view;
    }

    private void enableControls(boolean isEnable){
        rlCheckbox.setEnabled(isEnable);
    }

    private void performSaveAction(final boolean isChecked){
        // data is "true" or "false"; it becomes fleet data and lastData only after the server
        // accepts it.
        final String data = "" + isChecked;
        // When caching is required, the value is written locally and no request is made.
        if(AppManager.getInstance().isCachingRequired(activity)){
            updateCustomFieldAndUpdateDb(isChecked);
        }else {
            //hit api
            enableControls(false);
            // While the request is pending the row is disabled and event is UPDATING, so another
            // tap can't start a second request.
            vProgress.setVisibility(View.VISIBLE);
            event = Constants.ActionEvent.UPDATING;
            MultipartParams multipartParams = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("custom_field_label",customField.getLabel())
                    .add("data",isChecked)
                    .add("job_id",task.getJob_id())
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng",LocationUtils.getLONGITUDE(activity))
                    .build();
            RestClient.getApiInterface(activity).updateCustomFields(multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    enableControls(true);
                    event = Constants.ActionEvent.SUCCESSFUL;
                    // An unchecked box is stored as empty strings rather than "false", matching
                    // what render clears on load.
                    if(isChecked){
                        customField.setFleet_data(data);
                    }else {
                        customField.setFleet_data("");
                        customField.setData("");
                        customField.setUpdatedValue("");
                    }
                    customField.setNeedsUpdate(false);
                    vProgress.setVisibility(View.INVISIBLE);
                    lastData = data;
                    //update database
                    RealmOperations.updateTaskIfExist(activity,task);
                }

                @Override
                public void failure(APIError error) {
                    enableControls(true);
                    // A failure whose status code still calls for caching is treated as a success,
                    // and the value is saved locally for a later sync.
                    if(AppManager.getInstance().isCachingRequired(activity,error.getStatusCode())){
                        event = Constants.ActionEvent.SUCCESSFUL;
                        updateCustomFieldAndUpdateDb(isChecked);
                    }else {
                        event = Constants.ActionEvent.FAILED;
                        // Otherwise the icon flips back by its tag, and updatedValue is set to the
                        // opposite of isChecked, which is the state before the tap.
                        if(vCheckbox.getTag().equals(R.drawable.custom_field_check_icon)){
                            vCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
                            vCheckbox.setBackgroundResource(R.drawable.custom_field_uncheck_icon);
                        }else {
                            vCheckbox.setTag(R.drawable.custom_field_check_icon);
                            vCheckbox.setBackgroundResource(R.drawable.custom_field_check_icon);
                        }
                        customField.setUpdatedValue(""+ (!isChecked));
                    }
                    vProgress.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Shared by the offline path and the cache-on-failure path. Unlike a server success, it sets
     * needsSync, stamps the time as "yyyy-MM-dd HH:mm:ss" and writes through updateRealmDatabase.
     */
    private void updateCustomFieldAndUpdateDb(boolean isChecked){
        if(isChecked){
            customField.setFleet_data(""+isChecked);
        }else {
            customField.setFleet_data("");
            customField.setData("");
            customField.setUpdatedValue("");
        }
        customField.setNeedsUpdate(false);
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        lastData = ""+ isChecked;
        RealmOperations.updateRealmDatabase(activity,task);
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
    public void onClick(View view) {
        vCheckbox.setVisibility(View.GONE);
        boolean isChecked = false;
        // Each tap flips the state read from the tag: a checked box becomes unchecked with
        // isChecked false, and an unchecked box becomes checked with isChecked true.
        if(vCheckbox.getTag().equals(R.drawable.custom_field_check_icon)){
            vCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
            vCheckbox.setBackgroundResource(R.drawable.custom_field_uncheck_icon);
        }else {
            vCheckbox.setTag(R.drawable.custom_field_check_icon);
            vCheckbox.setBackgroundResource(R.drawable.custom_field_check_icon);
            isChecked = true;
        }
        // needsUpdate is true when the new value differs from lastData; for example, lastData
        // "true" and a tap to unchecked compares "true" with "false", which gives true.
        customField.setNeedsUpdate(!lastData.equals(""+isChecked));
        vCheckbox.setVisibility(View.VISIBLE);
        customField.setUpdatedValue(""+ isChecked);
        performSaveAction(isChecked);
    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }
}
