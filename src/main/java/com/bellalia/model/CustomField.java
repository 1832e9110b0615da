package com.bellalia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bellalia.appdata.Constants.ActionEvent;
import com.bellalia.utility.Utils;

import java.util.ArrayList;

/**
 * One custom field of a task's template. Its JSON:
 * <pre>
 * {"label": "weight", "display_name": "Weight", "data_type": "Text" (Text, Email, Number, Telephone, URL,
 *  Barcode, Checkbox, Checklist, Table, Date, Date-Today, Date-Future, Date-Past, Date-Time, Datetime-Future,
 *  Datetime-Past, Dropdown, Image), "data": "default value", "fleet_data": "value set by the fleet",
 *  "required": "1", "app_side": "2" (0 hidden, 1 read only, 2 editable, 3 editable with table editing),
 *  "template_name": "Parcel", "dropdown": [{"value": "..."}]}
 * </pre>
 * Checklist data is a JSON array of CustomFieldCheckListItem, Table data a JSON TableData, Image
 * fleet_data a JSON array of image urls. The fields updatedValue, updatedTimestamp, needsUpdate
 * and needsSync are the app's own (kept in the offline copy). The view that draws the field is its
 * listener, which is neither serialised nor parcelled.
 */
public class CustomField implements Parcelable {

    public static final Creator<CustomField> CREATOR = new Creator<CustomField>() {
        @Override
        public CustomField createFromParcel(Parcel in) {
            return new CustomField(in);
        }

        @Override
        public CustomField[] newArray(int size) {
            return new CustomField[size];
        }
    };
    private String label,
            display_name,
            data_type,
            data,
            fleet_data,
            required,
            app_side,
            template_name;
    private ArrayList<CustomFieldDropDownItem> dropdown;
    private String updatedValue, updatedTimestamp;
    private boolean needsUpdate, needsSync;
    private transient Listener listener;
    private transient ArrayList<ImageListItem> customFieldImages;

    public CustomField() {
    }

    protected CustomField(Parcel in) {
        label = in.readString();
        display_name = in.readString();
        data_type = in.readString();
        data = in.readString();
        fleet_data = in.readString();
        required = in.readString();
        app_side = in.readString();
        template_name = in.readString();
        dropdown = in.createTypedArrayList(CustomFieldDropDownItem.CREATOR);
        updatedValue = in.readString();
        updatedTimestamp = in.readString();
        needsUpdate = in.readByte() != 0;
        needsSync = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(display_name);
        dest.writeString(data_type);
        dest.writeString(data);
        dest.writeString(fleet_data);
        dest.writeString(required);
        dest.writeString(app_side);
        dest.writeString(template_name);
        dest.writeTypedList(dropdown);
        dest.writeString(updatedValue);
        dest.writeString(updatedTimestamp);
        dest.writeByte((byte) (needsUpdate ? 1 : 0));
        dest.writeByte((byte) (needsSync ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLabel() {
        return Utils.assign(label);
    }

    /**
     * Falls back to the label; never null.
     */
    public String getDisplayName() {
        return Utils.assign(display_name, getLabel());
    }

    public String getData_type() {
        return Utils.assign(data_type);
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getFleet_data() {
        return fleet_data;
    }

    public void setFleet_data(String fleet_data) {
        this.fleet_data = fleet_data;
    }

    public String getTemplateName() {
        return Utils.assign(template_name);
    }

    public ArrayList<CustomFieldDropDownItem> getDropdown() {
        if (dropdown == null) {
            dropdown = new ArrayList<>();
        }
        return dropdown;
    }

    public boolean isMandatory() {
        return Utils.toInt(required) == 1;
    }

    public void setRequired(String required) {
        this.required = required;
    }

    public int getApp_side() {
        return Utils.toInt(app_side);
    }

    public boolean isShow() {
        return getApp_side() != 0;
    }

    public boolean isReadOnly() {
        return getApp_side() == 1;
    }

    public String getUpdatedValue() {
        return updatedValue;
    }

    public void setUpdatedValue(String updatedValue) {
        this.updatedValue = updatedValue;
    }

    public void setUpdatedTimestamp(String updatedTimestamp) {
        this.updatedTimestamp = updatedTimestamp;
    }

    public boolean needsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    /**
     * The value was kept offline and is still to be sent.
     */
    public boolean needsSync() {
        return needsSync;
    }

    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }

    /**
     * Not complete while mandatory and without a value (the value sent on completion: the edit,
     * else fleet_data, else data; an empty image list counts as none), or while its view is still
     * sending the value.
     */
    public boolean isInComplete() {
        String value = Utils.assign(Utils.assign(updatedValue, "", Utils.assign(fleet_data, data))).trim();
        boolean isEmpty = value.isEmpty() || value.equals("[]");
        ActionEvent status = getStatus();
        return (isMandatory() && isEmpty) || (status != null && status.isProcessing());
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The view drawing this field, or null before one is drawn.
     */
    public Object getView() {
        return listener != null ? listener.getView() : null;
    }

    /**
     * The state of the view's last send, or null before one is drawn.
     */
    public ActionEvent getStatus() {
        return listener != null ? listener.getStatus() : null;
    }

    public void setCustomFieldImages(ArrayList<ImageListItem> customFieldImages) {
        this.customFieldImages = customFieldImages;
    }

    /**
     * Implemented by the views that draw a custom field.
     */
    public interface Listener {
        Object getView();

        ActionEvent getStatus();

        /**
         * Takes the field's new copy (returned by a checklist or table screen).
         */
        void reflect(CustomField customField);
    }
}
