/*
 * Renders one cell of a subtask table row. The column head gives the label, mandatory mark, type
 * and edit permission, and the body gives the value. Depending on the type, it sets a numeric or
 * phone keyboard, or a tap action on the row that opens the dialer or navigation to a location
 * stored as JSON. Edits in editable cells are copied to the body's updated value through the
 * TextWatcher callbacks.
 */
package com.bellalia.customview;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bellalia.R;
import com.bellalia.activities.SubTaskActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants.ActionEvent;
import com.bellalia.model.CustomField;
import com.bellalia.model.Task;
import com.bellalia.model.subtask.Body;
import com.bellalia.model.subtask.Head;
import com.bellalia.model.subtask.Location;
import com.bellalia.utility.Font;
import com.bellalia.utility.Utils;

public class TableField implements CustomField.Listener, View.OnClickListener, TextWatcher {

    private final String TAG = getClass().getSimpleName();
    private SubTaskActivity activity;
    private View view;
    private TextView tvTableLabel;
    private EditText tvTableValue;
    private ImageView imgTableFieldType;
    private RelativeLayout rlTableFieldParent;
    private View vEditableLine;
    private Head bodyHead;
    private Body body;
    private ActionEvent event;
    private String lastData;
    private Task task;

    /**
     * Inflates the cell layout and registers the row click once; render later enables or disables
     * that row.
     */
    public TableField(Context context) {
        activity = (SubTaskActivity) context;
        if (activity != null) {
            view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_table_field, null);
            tvTableLabel = (TextView) view.findViewById(R.id.tvTableLabel);
            tvTableLabel.setTypeface(Font.getMedium(activity));
            tvTableValue = (EditText) view.findViewById(R.id.tvTableValue);
            tvTableValue.setTypeface(Font.getRegular(activity));
            imgTableFieldType = (ImageView) view.findViewById(R.id.imgTableFieldType);
            rlTableFieldParent = (RelativeLayout) view.findViewById(R.id.rlTableFieldParent);
            vEditableLine = view.findViewById(R.id.vEditableLine);
            rlTableFieldParent.setOnClickListener(this);
        }
    }

    /*
     * Render Table Body value
     * */
    public View render(final Body instance, Head tableHead) {
        // Keeps the body and head for onClick and the text watcher, which read them after render
        // returns.
        body = instance;
        bodyHead = tableHead;

        // Show mandatory mark
        String customFieldName = bodyHead.isMandatory() ? bodyHead.getLabel() + " <font color=\"red\">*</font>" : bodyHead.getLabel();
        tvTableLabel.setText(Utils.fromHtml(customFieldName));
        tvTableValue.setText(body.getVal(""));
        // For label click disable
        rlTableFieldParent.setEnabled(false);
        // If edit field enabled then only editable.
        boolean isEditable = instance.isEditable() ? bodyHead.isEditable() ? true : false : false;
        tvTableValue.setEnabled(isEditable);
        vEditableLine.setVisibility(isEditable ? View.VISIBLE : View.GONE);

        // Only phone cells, and location cells whose JSON parses, enable the row for taps. The
        // number case changes only the input type, and types without a case hide the icon.
        switch (tableHead.getType()) {
            case "number":
                tvTableValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case "phone":
                tvTableValue.setInputType(InputType.TYPE_CLASS_PHONE);
                imgTableFieldType.setVisibility(View.VISIBLE);
                imgTableFieldType.setBackgroundResource(R.drawable.call);
                rlTableFieldParent.setEnabled(true);
                break;
            case "location":
                imgTableFieldType.setVisibility(View.VISIBLE);
                imgTableFieldType.setBackgroundResource(R.drawable.directions);
                // Location values hold JSON that Gson maps to Location. On success the address
                // replaces the raw text. If parsing throws, the raw value stays and the row
                // remains disabled for taps.
                if (!body.getVal("location").isEmpty()) {
                    try {
                        Gson gson = new Gson();
                        String jsonLocation = body.getVal("location");
                        Location location = gson.fromJson(jsonLocation, Location.class);
                        tvTableValue.setText(location.getAdd());
                        rlTableFieldParent.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                imgTableFieldType.setVisibility(View.GONE);
                break;
        }
        if (isEditable) {
            // Read-only cells get no watcher, so they never write an updated value. Attached after
            // the location's address is shown, so that text is not taken as an edit.
            tvTableValue.addTextChangedListener(this);
        }
        return view;
    }


    private void enableControls(boolean isEnabled) {
        tvTableValue.setEnabled(isEnabled);
    }

    @Override
    public Object getView() {
        return this;
    }

    @Override
    public ActionEvent getStatus() {
        return event;
    }

    @Override
    public void reflect(CustomField customField) {

    }

    @Override
    public void onClick(View view) {
        // The row receives taps only when render enabled it. Location parses the JSON again and
        // opens navigation at its coordinates, and phone opens the dialer with the cell value,
        // each after logging an analytics event. A failed location parse is only printed.
        switch (view.getId()) {
            case R.id.rlTableFieldParent:
                switch (bodyHead.getType()) {
                    case "location":
                        try {
                            AppManager.getInstance().logFirebaseEvent("custom_field_table_navigation");
                            Gson gson = new Gson();
                            String jsonLocation = body.getVal("location");
                            Location location = gson.fromJson(jsonLocation, Location.class);
                            Utils.openNavigationApp(activity, location.getLatLng());
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    case "phone":
                        AppManager.getInstance().logFirebaseEvent("custom_field_table_call");
                        Utils.openCallDialer(activity, body.getVal(""));
                        break;
                }
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence userInput, int start, int before, int count) {
        // Stores the full current text on each change, so the body always holds the latest edit.
        body.setUpdatedValue(userInput.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
