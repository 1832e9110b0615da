package com.bellalia.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;

import com.bellalia.R;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.appdata.Constants.TaskType;
import com.bellalia.structure.ResponsiveList;
import com.bellalia.utility.DateUtils;
import com.bellalia.utility.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One task of a fleet, as the server sends it and as RealmTask stores it (Gson JSON). Its JSON:
 * <pre>
 * {
 *   "job_id": "101", "job_status": "0" (Constants.TaskStatus value), "job_type": "0" (Constants.TaskType value),
 *   "vertical": "0" (1 = taxi ride),
 *   "customer_username": "...", "customer_phone": "...", "job_address": "...", "job_description": "...",
 *   "job_latitude": "30.71", "job_longitude": "76.80",
 *   "job_pickup_datetime": "yyyy-MM-dd HH:mm:ss", "job_delivery_datetime": "yyyy-MM-dd HH:mm:ss" (local time),
 *   "pickup_job_id": "" (a delivery's linked pickup), "delivery_job_id": "" (a pickup's linked delivery),
 *   "accept_button": 1 (0 acknowledge only, 1 accept or decline, 2 start or cancel, as in AppNotification),
 *   "skip_arrive": 0 (1: a started task goes straight to successful, with no arrived step),
 *   "hide_cancel": 0, "hide_fail": 0 (1: the cancel / fail action is not offered),
 *   "has_sliders": 0 (1: sliders instead of buttons), "has_masking": 0 (1: calls go through the server),
 *   "started_at": "", "arrived_at": "" (epoch ms, set when the task becomes STARTED / ARRIVED),
 *   "distance": 0 (ride distance so far, in MapUtils.distance units),
 *   "fields": {"custom_field": [CustomField...], "extras": {Extras}, "ref_images": ["url"...]},
 *   "task_history": [TaskHistory...],
 *   "app_optional_fields": [AppOptionalField... labels notes, barcode, images, signature, confirm]
 * }
 * </pre>
 */
public class Task implements Parcelable {

    public static final Creator<Task> CREATOR = new Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };
    private String job_id,
            job_status,
            job_type,
            vertical,
            customer_username,
            customer_phone,
            job_address,
            job_description,
            job_latitude,
            job_longitude,
            job_pickup_datetime,
            job_delivery_datetime,
            pickup_job_id,
            delivery_job_id,
            started_at,
            arrived_at;
    private int accept_button, skip_arrive, hide_cancel, hide_fail, has_sliders, has_masking;
    private double distance;
    private Fields fields;
    private ResponsiveList<TaskHistory> task_history;
    private ArrayList<AppOptionalField> app_optional_fields;
    private transient boolean isAnimate;

    public Task() {
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    protected Task(Parcel in) {
        job_id = in.readString();
        job_status = in.readString();
        job_type = in.readString();
        vertical = in.readString();
        customer_username = in.readString();
        customer_phone = in.readString();
        job_address = in.readString();
        job_description = in.readString();
        job_latitude = in.readString();
        job_longitude = in.readString();
        job_pickup_datetime = in.readString();
        job_delivery_datetime = in.readString();
        pickup_job_id = in.readString();
        delivery_job_id = in.readString();
        started_at = in.readString();
        arrived_at = in.readString();
        accept_button = in.readInt();
        skip_arrive = in.readInt();
        hide_cancel = in.readInt();
        hide_fail = in.readInt();
        has_sliders = in.readInt();
        has_masking = in.readInt();
        distance = in.readDouble();
        fields = in.readParcelable(Fields.class.getClassLoader());
        task_history = new ResponsiveList<>();
        in.readTypedList(task_history, TaskHistory.CREATOR);
        app_optional_fields = in.createTypedArrayList(AppOptionalField.CREATOR);
        isAnimate = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(job_id);
        dest.writeString(job_status);
        dest.writeString(job_type);
        dest.writeString(vertical);
        dest.writeString(customer_username);
        dest.writeString(customer_phone);
        dest.writeString(job_address);
        dest.writeString(job_description);
        dest.writeString(job_latitude);
        dest.writeString(job_longitude);
        dest.writeString(job_pickup_datetime);
        dest.writeString(job_delivery_datetime);
        dest.writeString(pickup_job_id);
        dest.writeString(delivery_job_id);
        dest.writeString(started_at);
        dest.writeString(arrived_at);
        dest.writeInt(accept_button);
        dest.writeInt(skip_arrive);
        dest.writeInt(hide_cancel);
        dest.writeInt(hide_fail);
        dest.writeInt(has_sliders);
        dest.writeInt(has_masking);
        dest.writeDouble(distance);
        dest.writeParcelable(fields, flags);
        dest.writeTypedList(getTask_history());
        dest.writeTypedList(app_optional_fields);
        dest.writeByte((byte) (isAnimate ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Takes every server value of the given task (a fresher copy of this one), keeping this
     * object, which lists and adapters hold.
     */
    public void absorb(Task task) {
        job_id = task.job_id;
        job_status = task.job_status;
        job_type = task.job_type;
        vertical = task.vertical;
        customer_username = task.customer_username;
        customer_phone = task.customer_phone;
        job_address = task.job_address;
        job_description = task.job_description;
        job_latitude = task.job_latitude;
        job_longitude = task.job_longitude;
        job_pickup_datetime = task.job_pickup_datetime;
        job_delivery_datetime = task.job_delivery_datetime;
        pickup_job_id = task.pickup_job_id;
        delivery_job_id = task.delivery_job_id;
        started_at = task.started_at;
        arrived_at = task.arrived_at;
        accept_button = task.accept_button;
        skip_arrive = task.skip_arrive;
        hide_cancel = task.hide_cancel;
        hide_fail = task.hide_fail;
        has_sliders = task.has_sliders;
        has_masking = task.has_masking;
        distance = task.distance;
        fields = task.fields;
        task_history = task.task_history;
        app_optional_fields = task.app_optional_fields;
    }

    public String getJob_id() {
        return Utils.assign(job_id);
    }

    /**
     * Becoming STARTED or ARRIVED stamps the time, from which getRideTimeTillArrived counts.
     */
    public void setJob_status(String job_status) {
        TaskStatus oldStatus = getTaskStatus();
        this.job_status = job_status;
        TaskStatus newStatus = getTaskStatus();
        if (newStatus != oldStatus && newStatus == TaskStatus.STARTED) {
            started_at = String.valueOf(System.currentTimeMillis());
        } else if (newStatus != oldStatus && newStatus == TaskStatus.ARRIVED) {
            arrived_at = String.valueOf(System.currentTimeMillis());
        }
    }

    public TaskStatus getTaskStatus() {
        return TaskStatus.getTaskStatusByValue(Utils.toInt(job_status, TaskStatus.NONE.value));
    }

    public TaskType getTaskType() {
        return TaskType.getTaskByValue(Utils.toInt(job_type, TaskType.NONE.value));
    }

    public int getVertical() {
        return Utils.toInt(vertical);
    }

    public String getCustomerName() {
        return Utils.assign(customer_username);
    }

    public String getPhoneNumber() {
        return Utils.assign(customer_phone);
    }

    public String getJobAddress() {
        return Utils.assign(job_address);
    }

    public String getJob_description() {
        return Utils.assign(job_description);
    }

    public String getPickupJobId() {
        return Utils.assign(pickup_job_id);
    }

    public String getDelivery_job_id() {
        return Utils.assign(delivery_job_id);
    }

    /**
     * A delivery whose pickup is a task of its own.
     */
    public boolean hasPickup() {
        return getTaskType() == TaskType.DELIVERY && !getPickupJobId().isEmpty();
    }

    /**
     * A pickup whose delivery is a task of its own.
     */
    public boolean hasDelivery() {
        return getTaskType() == TaskType.PICK_UP && !getDelivery_job_id().isEmpty();
    }

    public LatLng getLatLng() {
        return new LatLng(toDouble(job_latitude), toDouble(job_longitude));
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Milliseconds from the start of the ride to its arrival, or to now while not arrived; 0
     * before the start.
     */
    public long getRideTimeTillArrived() {
        long startedAt = Utils.toLong(started_at);
        if (startedAt <= 0) {
            return 0;
        }
        long arrivedAt = Utils.toLong(arrived_at);
        long end = arrivedAt >= startedAt ? arrivedAt : System.currentTimeMillis();
        return Math.max(0, end - startedAt);
    }

    /*
     * Status rules
     */

    public boolean isCompleted() {
        switch (getTaskStatus()) {
            case SUCCESSFUL:
            case FAILED:
            case DECLINED:
            case CANCELED:
            case IGNORED:
                return true;
            default:
                return false;
        }
    }

    public boolean isSuccessful() {
        return getTaskStatus() == TaskStatus.SUCCESSFUL;
    }

    /**
     * Started or arrived: the task (the ride, for a taxi) is under way, and its custom fields can
     * be edited.
     */
    public boolean isEditable() {
        TaskStatus status = getTaskStatus();
        return status == TaskStatus.STARTED || status == TaskStatus.ARRIVED;
    }

    /**
     * Taken up by the fleet and not yet completed.
     */
    public boolean isInProgress() {
        switch (getTaskStatus()) {
            case ACKNOWLEDGED:
            case ACCEPTED:
            case STARTED:
            case ARRIVED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Accept mode 2 starts an assigned task at once, the other modes accept it. A started task
     * arrives first unless skip_arrive is set. NONE when no further action exists.
     */
    public TaskStatus getNextPositiveStatus() {
        switch (getTaskStatus()) {
            case ASSIGNED:
                return accept_button == 2 ? TaskStatus.STARTED : TaskStatus.ACCEPTED;
            case ACKNOWLEDGED:
            case ACCEPTED:
                return TaskStatus.STARTED;
            case STARTED:
                return hasArriveOption() ? TaskStatus.SUCCESSFUL : TaskStatus.ARRIVED;
            case ARRIVED:
                return TaskStatus.SUCCESSFUL;
            default:
                return TaskStatus.NONE;
        }
    }

    /**
     * As in AppNotification, an assigned task has no negative action in accept mode 0, declines
     * in mode 1 and cancels in mode 2. An accepted task cancels, a task under way fails.
     */
    public TaskStatus getNextNegativeStatus() {
        switch (getTaskStatus()) {
            case ASSIGNED:
                return accept_button == 1 ? TaskStatus.DECLINED : accept_button == 2 ? TaskStatus.CANCELED : TaskStatus.NONE;
            case ACKNOWLEDGED:
            case ACCEPTED:
                return TaskStatus.CANCELED;
            case STARTED:
            case ARRIVED:
                return TaskStatus.FAILED;
            default:
                return TaskStatus.NONE;
        }
    }

    /**
     * True when an assigned task offers a negative action.
     */
    public boolean isDecline() {
        return accept_button == 1 || accept_button == 2;
    }

    /**
     * True when the cancel action is not offered (callers then hide the negative action).
     */
    public boolean isCancelOption() {
        return hide_cancel == 1;
    }

    /**
     * True when the fail action is not offered (callers then hide the negative action).
     */
    public boolean isFailedOption() {
        return hide_fail == 1;
    }

    /**
     * True when arriving is optional: a started task can go straight to successful, so its
     * cards are open while started.
     */
    public boolean hasArriveOption() {
        return skip_arrive == 1;
    }

    public boolean hasSliders() {
        return has_sliders == 1;
    }

    public boolean hasMasking() {
        return has_masking == 1;
    }

    /*
     * Texts, colours and icons
     */

    @StringRes
    public int getTaskStatusDescription() {
        return getTaskStatus().passiveResourceId;
    }

    @StringRes
    public int getNextPositiveStatusText() {
        switch (getNextPositiveStatus()) {
            case ACCEPTED:
                return accept_button == 0 ? R.string.acknowledge_text : R.string.accept_text;
            case STARTED:
                return R.string.task_action_start;
            case ARRIVED:
                return R.string.task_action_arrive;
            case SUCCESSFUL:
                return R.string.task_action_complete;
            default:
                return R.string.empty;
        }
    }

    @StringRes
    public int getNextNegativeStatusText() {
        switch (getNextNegativeStatus()) {
            case DECLINED:
                return R.string.task_action_decline;
            case CANCELED:
                return R.string.cancel_text;
            case FAILED:
                return R.string.task_action_fail;
            default:
                return R.string.empty;
        }
    }

    @StringRes
    public int getNextPositiveStatusTaxiText() {
        switch (getNextPositiveStatus()) {
            case ACCEPTED:
                return R.string.taxi_accept_ride;
            case STARTED:
                return R.string.taxi_start_ride;
            case ARRIVED:
                return R.string.taxi_arrive;
            case SUCCESSFUL:
                return R.string.taxi_end_ride;
            default:
                return getNextPositiveStatusText();
        }
    }

    @StringRes
    public int getNextNegativeStatusTaxiText() {
        switch (getNextNegativeStatus()) {
            case DECLINED:
                return R.string.taxi_decline_ride;
            case CANCELED:
                return R.string.taxi_cancel_ride;
            default:
                return getNextNegativeStatusText();
        }
    }

    /**
     * A rounded badge in the status colour: grey assigned, blue accepted, orange under way, green
     * successful, red otherwise completed.
     */
    public Drawable getTaskStatusDrawable(Context context) {
        int color;
        switch (getTaskStatus()) {
            case ACKNOWLEDGED:
            case ACCEPTED:
                color = R.color.task_status_accepted;
                break;
            case STARTED:
            case ARRIVED:
                color = R.color.task_status_in_progress;
                break;
            case SUCCESSFUL:
                color = R.color.task_status_successful;
                break;
            case FAILED:
            case DECLINED:
            case CANCELED:
            case IGNORED:
                color = R.color.task_status_failed;
                break;
            default:
                color = R.color.task_status_assigned;
                break;
        }
        return getBadge(context, color);
    }

    /**
     * A rounded badge in the task type's colour.
     */
    public Drawable getTaskTypeColor(Context context) {
        switch (getTaskType()) {
            case PICK_UP:
                return getBadge(context, R.color.task_type_pickup);
            case DELIVERY:
                return getBadge(context, R.color.task_type_delivery);
            default:
                return getBadge(context, R.color.task_type_other);
        }
    }

    private Drawable getBadge(Context context, int colorResId) {
        GradientDrawable badge = new GradientDrawable();
        badge.setColor(ContextCompat.getColor(context, colorResId));
        badge.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
        return badge;
    }

    public String getTaskTypeText(Context context) {
        switch (getTaskType()) {
            case PICK_UP:
                return context.getString(R.string.pickup_text);
            case DELIVERY:
                return context.getString(R.string.delivery_text);
            case APPOINTMENT:
                return context.getString(R.string.task_type_appointment);
            case MOBILE_WORKFORCE:
                return context.getString(R.string.task_type_field_workforce);
            default:
                return "";
        }
    }

    /**
     * Map marker in the status colour.
     */
    public int getMarkerIcon() {
        switch (getTaskStatus()) {
            case ACKNOWLEDGED:
            case ACCEPTED:
                return R.mipmap.marker_accepted;
            case STARTED:
            case ARRIVED:
                return R.mipmap.marker_intransit;
            case SUCCESSFUL:
                return R.mipmap.marker_completed;
            case FAILED:
            case DECLINED:
            case CANCELED:
            case IGNORED:
                return R.mipmap.marker_failed;
            default:
                return R.mipmap.marker_assigned;
        }
    }

    public int getSelectedMarkerIcon() {
        return R.mipmap.marker_selected;
    }

    /*
     * Times
     */

    /**
     * A pickup shows its pickup time, a delivery its delivery time, an appointment or a workforce
     * task "start - end"; in the device's 12 or 24 hour clock. Never null.
     */
    public String getTimeOfTask(Context context) {
        String pattern = DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm aa";
        switch (getTaskType()) {
            case PICK_UP:
                return format(job_pickup_datetime, pattern);
            case DELIVERY:
                return format(job_delivery_datetime, pattern);
            case APPOINTMENT:
            case MOBILE_WORKFORCE:
                return format(job_pickup_datetime, pattern) + " - " + format(job_delivery_datetime, pattern);
            default:
                return format(getMainDateTime(), pattern);
        }
    }

    /**
     * The task's own time as "hh:mm aa" (the delivery time for a delivery, else the pickup time).
     */
    public String getTimeOfTaskForSorting() {
        return format(getMainDateTime(), "hh:mm aa");
    }

    public String getStartTime() {
        return format(job_pickup_datetime, "hh:mm aa");
    }

    public String getEndTime() {
        return format(job_delivery_datetime, "hh:mm aa");
    }

    /**
     * Midnight of the task's day; today when the task has no readable time.
     */
    public Date getOnlyDateOfTask() {
        Calendar calendar = Calendar.getInstance();
        Date date = DateUtils.getInstance().getDate(getMainDateTime());
        if (date != null) {
            calendar.setTime(date);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private String getMainDateTime() {
        String pickup = Utils.assign(job_pickup_datetime), delivery = Utils.assign(job_delivery_datetime);
        if (getTaskType() == TaskType.DELIVERY || pickup.isEmpty()) {
            return delivery.isEmpty() ? pickup : delivery;
        }
        return pickup;
    }

    private static String format(String dateTime, String pattern) {
        Date date = DateUtils.getInstance().getDate(dateTime);
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private static double toDouble(String value) {
        try {
            return Double.parseDouble(Utils.assign(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /*
     * Fields, history and options
     */

    /**
     * Never null: a task sent without fields gets an empty one.
     */
    public Fields getFields() {
        if (fields == null) {
            fields = new Fields();
        }
        return fields;
    }

    public boolean hasCustomFields() {
        return !getFields().getCustom_field().isEmpty();
    }

    public boolean hasReferenceImages() {
        return !getFields().getRef_images().isEmpty();
    }

    /**
     * Never null; its listener hears of every change.
     */
    public ResponsiveList<TaskHistory> getTask_history() {
        if (task_history == null) {
            task_history = new ResponsiveList<>();
        }
        return task_history;
    }

    /**
     * The option of that label (notes, barcode, images, signature, confirm), ignoring case, or
     * null.
     */
    public AppOptionalField getAppOptionalField(String label) {
        if (app_optional_fields != null) {
            for (AppOptionalField field : app_optional_fields) {
                if (field.getLabel().equalsIgnoreCase(label)) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * The task has the option and shows it.
     */
    public boolean hasAppOptionalField(String label) {
        AppOptionalField field = getAppOptionalField(label);
        return field != null && field.isShow();
    }

    public boolean hasNotes() {
        return hasAppOptionalField("notes");
    }

    public boolean hasBarcode() {
        return hasAppOptionalField("barcode");
    }

    public boolean hasImages() {
        return hasAppOptionalField("images");
    }

    public boolean hasSignature() {
        return hasAppOptionalField("signature");
    }

    public boolean isAnimate() {
        return isAnimate;
    }

    public void setAnimate(boolean animate) {
        isAnimate = animate;
    }
}
