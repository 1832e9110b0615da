/*
 * Shows one task custom field as a label and a value that switches between a display mode and an
 * inline editor, and saves edits to the server or to the local Realm store. render fills the
 * widgets and decides the lock state and the starting status. Taps on the edit/save control pass
 * through resolveEditSaveAction to either enableControls(true) or performSaveAction. Typing writes
 * straight into the shared CustomField through the TextWatcher callbacks, while lastData keeps the
 * last saved value. Barcode fields hand editing to the activity's scanner, and input comes back
 * through addBarcode or addBarcodeManually.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants.ActionEvent;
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
import com.bellalia.utility.Log;
import com.bellalia.utility.Utils;

import java.lang.reflect.Field;

public class CustomFieldTextView implements TextWatcher, CustomField.Listener, View.OnFocusChangeListener, View.OnClickListener {

    private final String TAG = getClass().getSimpleName();
    private TaskActivity activity;
    private View view;
    private ImageView imgLock;
    private RelativeLayout rlEdit, rlEditSave;
    private View vEdit, vSave;
    private ProgressBar vProgress;
    private TextView tvCustomFieldLabel;
    private TextView tvCustomFieldValue;
    private EditText etCustomFieldValue;
    private View vCustomFieldIcon;
    private View vSeparator;
    private CustomField customField;
    private Task task;
    /**
     * Value as last loaded or saved. performSaveAction compares against it to skip unchanged
     * saves, and a tap on the display view opens it as a link, phone number or email address.
     */
    private String lastData;
    private String dataType;
    /**
     * Status reported by getStatus: NONE for an editable empty field, UPDATING while a server
     * request is pending, FAILED after a failed request that is not cached, and SUCCESSFUL in the
     * other cases set here.
     */
    private ActionEvent event;

    /**
     * Inflates the layout, looks up each widget once and takes the current task from the activity.
     * render uses these fields without null checks, so a TaskActivity must be passed.
     */
    public CustomFieldTextView(Context context) {
        activity = (TaskActivity) context;
        if (activity != null) {
            task = activity.getCurrentTask();
            view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_custom_field_text, null);
            imgLock = (ImageView) view.findViewById(R.id.imgLock);
            rlEdit = (RelativeLayout) view.findViewById(R.id.rlEdit);
            rlEditSave = (RelativeLayout) view.findViewById(R.id.rlEditSave);
            vEdit = view.findViewById(R.id.vEdit);
            vSave = view.findViewById(R.id.vSave);
            vProgress = (ProgressBar) view.findViewById(R.id.vProgress);
            tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
            tvCustomFieldLabel.setTypeface(Font.getMedium(activity));
            tvCustomFieldValue = (TextView) view.findViewById(R.id.tvCustomFieldValue);
            tvCustomFieldValue.setTypeface(Font.getRegular(activity));
            etCustomFieldValue = (EditText) view.findViewById(R.id.etCustomFieldValue);
            etCustomFieldValue.setTypeface(Font.getRegular(activity));
            vCustomFieldIcon = view.findViewById(R.id.vCustomFieldsIcon);
            vSeparator = view.findViewById(R.id.vSeparator);
        }
    }

    /**
     * Binds the given CustomField to the widgets, registers this instance as the field's listener
     * and returns the inflated view.
     */
    public View render(final CustomField instance) {

        customField = instance;
        customField.setListener(this);
        String customFieldName = Utils.assign(customField.getDisplayName(), "Custom Field");
        if (customField.isMandatory()) {
            // Mandatory fields get a red asterisk as inline HTML, which fromHtml turns into styled
            // text; for example "Serial" is shown as "Serial *" with a red star.
            customFieldName = customFieldName + " <font color=\"red\">*</font>";
        }
        tvCustomFieldLabel.setText(Utils.fromHtml(customFieldName));

        try {
            // Clears TextView's private watcher list by reflection so that no earlier TextWatcher
            // sees the setText below. This class's own watcher is attached only near the end of
            // render. If the field cannot be found or set, the trace is printed and rendering goes
            // on.
            Field field = TextView.class.getDeclaredField("mListeners");
            field.setAccessible(true);
            field.set(etCustomFieldValue, null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // The type string drives the input type, icon, tap action and validation. The switch cases
        // compare against capitalized names like "Number", so a value of "text" matches none of
        // them and keeps the layout defaults.
        dataType = Utils.assign(customField.getData_type(), "", "text");

        // For example, a Number field shows the hint "Add Number here...".
        String hint = "Add " + dataType + " here...";

        Log.i("Fleet data", "=" + customField.getFleet_data());
        Log.i(" data", "=" + customField.getData());
        Log.i("Updated Value", "=" + customField.getUpdatedValue());

        // Starting value chosen from fleet data, data and updated value. Later code calls isEmpty
        // and trim on it, so it must not be null.
        lastData = Utils.assign(
                Utils.assign(
                        customField.getFleet_data(),
                        customField.getData()),
                "", customField.getUpdatedValue()
        );
        // Set before the watcher is added at the end of render, so loading the value does not mark
        // the field as needing an update.
        etCustomFieldValue.setText(lastData);
        etCustomFieldValue.setHint(hint);
        tvCustomFieldValue.setHint(hint);
        Utils.adjustCursor(etCustomFieldValue);
        Utils.bindFocusChangeListener(etCustomFieldValue);

        // Types without a case here, such as URL or text, keep the layout's default input type and
        // icon. Barcode only changes the icon, since its value comes from the scanner.
        switch (dataType) {
            case "Number":
                etCustomFieldValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_display_number);
                break;
            case "Email":
                etCustomFieldValue.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_text_icon);
                break;
            case "Telephone":
                etCustomFieldValue.setInputType(InputType.TYPE_CLASS_PHONE);
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_call_icon);
                break;
            case "Barcode":
                vCustomFieldIcon.setBackgroundResource(R.drawable.scanner);
                break;
        }

        tvCustomFieldValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only acts on a saved value. URL opens it in a browser, Telephone opens it in
                    // the dialer and Email uses it as the recipient of a new mail. Any exception
                    // from those launches is only printed.
                    if (!lastData.isEmpty()) {
                        switch (dataType) {
                            case "URL":
                                Utils.redirectUserToUrl(activity, lastData);
                                break;
                            case "Telephone":
                                Utils.openCallDialer(activity, lastData);
                                break;
                            case "Email":
                                Utils.openEmailApp(activity, "",new String[]{lastData},"");
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        rlEditSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resolveEditSaveAction();
            }
        });

        // Starts in display mode, which also sets the edit button's visibility from the
        // editability checks.
        enableControls(false);

        if (task.isEditable() && !customField.isReadOnly()) {
            // An editable field that already has a saved value starts as SUCCESSFUL, and an empty
            // one starts as NONE.
            boolean isSaveMode = lastData.isEmpty() ? false : true;
            event = isSaveMode ? ActionEvent.SUCCESSFUL : ActionEvent.NONE;
        } else {
            // Locked fields count as done, show the lock icon, hide the edit/save control and show
            // "-" when blank. The dash is set before the watcher exists, so it is not written back
            // to the field.
            event = ActionEvent.SUCCESSFUL;
            imgLock.setVisibility(View.VISIBLE);
            rlEditSave.setVisibility(View.GONE);
            if(lastData.trim().isEmpty()){
                etCustomFieldValue.setText("-");
                tvCustomFieldValue.setHint("-");
            }
        }

        // The watcher is attached for locked fields too. The focus highlight and the edit button
        // listener are wired only when editing is allowed.
        etCustomFieldValue.addTextChangedListener(this);
        if (task.isEditable() && !customField.isReadOnly()) {
            etCustomFieldValue.setOnFocusChangeListener(this);
            rlEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("Click", "Click");
                    resolveEditSaveAction();
                }
            });
        }
        return view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence userInput, int start, int before, int count) {
        // Each keystroke copies the full text into both fleet data and the updated value and flags
        // needsUpdate. The model therefore holds unsaved input even if save is never tapped.
        String userInputValue = userInput.toString();
        customField.setNeedsUpdate(true);
        customField.setFleet_data(userInputValue);
        customField.setUpdatedValue(userInputValue);
        Log.e(TAG, "Custom Field: " + customField.getLabel() + ": " + userInputValue);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Stamps the change time in yyyy-MM-dd HH:mm:ss format after every edit.
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
    }

    private void resolveEditSaveAction() {
        // Taps are ignored while the progress bar is showing, so a second save cannot start during
        // a pending request. The visible save icon tells which mode is active.
        if (vProgress.getVisibility() != View.VISIBLE) {
            boolean isSaveMode = vSave.getVisibility() == View.VISIBLE;
            if (isSaveMode) {
                performSaveAction();
            } else {
                enableControls(true);
            }
        }
    }

    /**
     * Switches between editor and display mode; both directions hide the progress bar.
     */
    private void enableControls(boolean isEnabled) {
        etCustomFieldValue.setEnabled(isEnabled);
        vProgress.setVisibility(View.GONE);
        if (isEnabled) {
            // URL, Email and Telephone swap the tappable TextView for the EditText while editing.
            // Other types edit in the EditText that is already shown.
            switch (dataType) {
                case "URL":
                case "Email":
                case "Telephone":
                    etCustomFieldValue.setVisibility(View.VISIBLE);
                    tvCustomFieldValue.setVisibility(View.GONE);
                    break;
                case "Barcode":
                    // Barcode fields open the scanner instead of the keyboard. Request code 525
                    // and this field's index in the task's custom field list let the activity
                    // route the result back. The early return keeps the save icon hidden until a
                    // scan or addBarcodeManually follows.
                    activity.setBarcodeRequestCode(525);
                    activity.setCustomFieldPosition(task.getFields().getCustom_field().indexOf(customField));
                    activity.scanBarcodePopup(activity.getString(R.string.add_barcode));
                    etCustomFieldValue.setEnabled(false);
                    return;
            }
            etCustomFieldValue.requestFocus();
            etCustomFieldValue.setSelection(etCustomFieldValue.getText().length());
            vEdit.setVisibility(View.GONE);
            vSave.setVisibility(View.VISIBLE);
            rlEdit.setVisibility(View.GONE);
            Utils.showSoftKeyboard(activity, etCustomFieldValue);
        } else {
            switch (dataType) {
                case "URL":
                case "Email":
                case "Telephone":
                    etCustomFieldValue.setVisibility(View.GONE);
                    // Copies the editor text into the display view. The edit button comes back
                    // only when that text is empty, since a filled value is opened by tapping it
                    // instead.
                    tvCustomFieldValue.setText(etCustomFieldValue.getText().toString());
                    tvCustomFieldValue.setVisibility(View.VISIBLE);
                    if (task.isEditable() && !customField.isReadOnly() && etCustomFieldValue.getText().toString().isEmpty()) {
                        rlEdit.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    if (task.isEditable() && !customField.isReadOnly()) {
                        rlEdit.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            // Resets the focus highlight that the focus listener may have left.
            vSeparator.setBackgroundResource(R.color.separator);

            vSave.setVisibility(View.GONE);
            vEdit.setVisibility(View.VISIBLE);
            Utils.hideSoftKeyboard(activity, etCustomFieldValue);
        }
    }

    // Validate the entered value and save it locally or on the server
    private void performSaveAction() {

        // Checks run in order. An empty mandatory value keeps the editor open with an error. A
        // value equal to lastData just returns to display mode without any request. Only after
        // that is the type checked.
        String data = Utils.get(etCustomFieldValue);

        if (customField.isMandatory() && data.isEmpty()) {
            etCustomFieldValue.requestFocus();
            etCustomFieldValue.setError("Field is mandatory");
            return;
        } else if (data.equals(lastData)) {
            enableControls(false);
            return;
        }

        if (isValid(data)) {

            // When caching is required, the value is stored locally for a later sync and no
            // request is made.
            if (AppManager.getInstance().isCachingRequired(activity)) {
                event = ActionEvent.SUCCESSFUL;
                updateCustomFieldAndDb(data);
            } else {
                // On the online path, the progress bar replaces the save icon and the editor is
                // locked. resolveEditSaveAction ignores taps until a callback runs
                // enableControls(false).
                vSave.setVisibility(View.GONE);
                vProgress.setVisibility(View.VISIBLE);

                etCustomFieldValue.setEnabled(false);

                event = ActionEvent.UPDATING;

                MultipartParams params = new MultipartParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(activity))
                        .add("custom_field_label", customField.getLabel())
                        .add("data", data)
                        .add("job_id", task.getJob_id())
                        .add("lat", LocationUtils.getLATITUDE(activity))
                        .add("lng", LocationUtils.getLONGITUDE(activity))
                        .build();

                RestClient.getApiInterface(activity).updateCustomFields(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // On success the server holds the value, so lastData moves to it and
                        // needsUpdate is cleared before the task is written back to Realm.
                        event = ActionEvent.SUCCESSFUL;
                        enableControls(false);
                        customField.setFleet_data(data);
                        customField.setNeedsUpdate(false);
                        lastData = data;

                        RealmOperations.updateTaskIfExist(activity, task);
                    }

                    @Override
                    public void failure(APIError error) {
                        // A failure leaves lastData unchanged. Only if caching applies to this
                        // status code is the value stored locally and the status set back to
                        // SUCCESSFUL.
                        event = ActionEvent.FAILED;
                        enableControls(false);
                        if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                            event = ActionEvent.SUCCESSFUL;
                            updateCustomFieldAndDb(data);
                        }
                    }
                });
            }
        }
    }

    /**
     * Unlike the server path, the local save also sets needsSync and a fresh timestamp, which
     * marks the value for a later upload. It writes the task through updateRealmDatabase.
     */
    private void updateCustomFieldAndDb(String data) {
        enableControls(false);
        customField.setFleet_data(data);
        customField.setNeedsUpdate(false);
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        lastData = data;

        RealmOperations.updateRealmDatabase(activity, task);
    }

    /**
     * Returns true for empty input without setting any error, since the mandatory check before
     * this call already handles empty values. For example, a Number field given "12a" gets 0 when
     * Utils.isNumeric rejects it, shows "Enter numeric values only" and returns false.
     */
    private boolean isValid(String data) {

        // 1 = valid | 0 = invalid Number | 2 = invalid URL | 3 = invalid Telephone | 4 = invalid Email
        int result = 1;
        String error = null;

        if (!data.isEmpty()) {
            // This local type shadows the field and is read with "Text" as the other argument.
            // Types without a case keep result 1.
            String dataType = Utils.assign(customField.getData_type(), "Text");
            switch (dataType) {
                case "Number":
                    if (result == 1)
                        result = Utils.isNumeric(data) ? 1 : 0;
                    error = result == 0 ? "Enter numeric values only" : null;
                    break;
                case "URL":
                    if (result == 1)
                        result = Utils.isUrlValid(data) ? 1 : 2;
                    error = result == 2 ? "Enter valid URL" : null;
                    break;
                case "Telephone":
                    if (result == 1)
                        result = Utils.isValidPhoneNumber(data) ? 1 : 3;
                    error = result == 3 ? "Enter valid phone number" : null;
                    break;
                case "Email":
                    if (result == 1)
                        result = Utils.isEmailValid(data) ? 1 : 4;
                    error = result == 4 ? "Enter valid email" : null;
                    break;
            }

            // A null error clears an earlier message once the input passes.
            etCustomFieldValue.requestFocus();
            etCustomFieldValue.setError(error);
        }

        return result == 1 ? true : false;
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
        this.customField = customField;
    }

    @Override
    public void onFocusChange(View view, boolean isFocused) {
        // For editable fields, highlights the separator in the accent color while the editor has
        // focus.
        if (task.isEditable() && !customField.isReadOnly()) {
            if (isFocused) {
                vSeparator.setBackgroundResource(R.color.accent);
            } else {
                vSeparator.setBackgroundResource(R.color.separator);
            }
        }

    }

    /**
     * Puts a scanned code into the editor, which the watcher records. The normal save then runs
     * with its mandatory, unchanged and type checks.
     */
    public void addBarcode(String barcode) {
        etCustomFieldValue.setText(barcode);
        performSaveAction();
    }

    /**
     * Opens the editor so a barcode can be typed and shows the save icon, so the next tap on the
     * edit/save control saves the typed value.
     */
    public void addBarcodeManually() {
        etCustomFieldValue.setEnabled(true);
        etCustomFieldValue.requestFocus();
        vEdit.setVisibility(View.GONE);
        vSave.setVisibility(View.VISIBLE);
        Utils.showSoftKeyboard(activity, etCustomFieldValue);
    }

    @Override
    public void onClick(View view) {
    }
}
