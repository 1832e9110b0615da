/*
 * Shows a checklist or table custom field as a label and an icon and, on tap, opens a separate
 * screen to edit it. render binds the CustomField, registers this object as its listener and picks
 * the icon from the data type. onClick passes the current Task and CustomField in a Bundle and
 * starts the matching activity for a result. The field can be replaced through reflect, and
 * getCurrentCustomFields returns whichever object is bound at that time.
 */
package com.bellalia.customview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalia.CheckListActivity;
import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.activities.SubTaskActivity;
import com.bellalia.appdata.Constants;
import com.bellalia.model.CustomField;
import com.bellalia.model.Task;
import com.bellalia.utility.Font;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;

public class CustomFieldCheckList implements View.OnClickListener, CustomField.Listener{

    private final String TAG = this.getClass().getSimpleName();
    private TaskActivity activity;
    private View view;
    private View vCustomFieldIcon;
    private TextView tvCustomFieldLabel;
    private Task task;
    private Constants.ActionEvent event;
    private RelativeLayout rlCheckList;
    private CustomField customField;

    /**
     * The context must be a TaskActivity, since it is cast to one and its current task is read
     * here.
     */
    public CustomFieldCheckList(Context context){
        activity = (TaskActivity)context;
        if(activity != null) {
            task  = activity.getCurrentTask();
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.layout_custom_field_checklist,null);
            tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
            tvCustomFieldLabel.setTypeface(Font.getMedium(activity));
            rlCheckList = (RelativeLayout) view.findViewById(R.id.rlCheckList);
            vCustomFieldIcon = view.findViewById(R.id.vCustomFieldsIcon);
        }
    }

    public View render(CustomField instance){
        customField = instance;
        customField.setListener(this);
        String displayText = Utils.assign(customField.getDisplayName(), "Custom Field");
        if(customField.isMandatory()){
            displayText = displayText + " <font color=\"red\">*</font>";
        }
        tvCustomFieldLabel.setText(Utils.fromHtml(displayText));
        // This checks isCompleted, while the other field views check isEditable; event stays null
        // for a field that is open and not read-only.
        if(task.isCompleted() || customField.isReadOnly()){
            event = Constants.ActionEvent.SUCCESSFUL;
        }
        // Only the exact data type "Table" gets the table icon, and onClick sends it to
        // SubTaskActivity; every other type is treated as a checklist.
        if(customField.getData_type().equals("Table")){
            vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_table_icon);
        }else{
            vCustomFieldIcon.setBackgroundResource(R.drawable.custom_filed_checklist_icon);
        }
        rlCheckList.setOnClickListener(this);
        return view;
    }

    private void enableControls(boolean isEnable){
        rlCheckList.setEnabled(isEnable);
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
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    @Override
    public void onClick(View view) {
        Bundle bundle = new Bundle();
        // Both objects are keyed by the full class names of Task and CustomField, so a receiver
        // looks them up by those names.
        bundle.putParcelable(Task.class.getName(),task);
        bundle.putParcelable(CustomField.class.getName(),customField);
        // request codes: 521 for table fields, 517 for checklist fields
        if(customField.getData_type().equals("Table")){
            Transition.transitForResult(activity, SubTaskActivity.class,521,bundle);
        }else{
            Transition.transitForResult(activity, CheckListActivity.class, 517, bundle);
        }
    }

    /**
     * Returns the field last set by render or reflect.
     */
    public CustomField getCurrentCustomFields(){
        return customField;
    }
}
