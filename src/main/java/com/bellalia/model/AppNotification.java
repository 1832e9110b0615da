/*
 * Holds one job notification as mostly string fields and moves it between three stores: a single
 * SharedPreferences slot marked by an availability flag, a Parcel for passing between Android
 * components, and a database reached through NotificationOperations. Numeric values stay as text
 * and are parsed to int, long or TaskType only in getters, so saving to preferences goes through
 * those getters while the Parcel path copies the raw strings. The job type decides which address,
 * time and date are shown: pick-ups use the start fields, other types mostly the end fields. The
 * accept_button code picks the action labels and the status each action moves the task to.
 */
package com.bellalia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.bellalia.HomeActivity;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.appdata.Constants.TaskType;
import com.bellalia.database.NotificationOperations;
import com.bellalia.utility.DateUtils;
import com.bellalia.utility.Log;
import com.bellalia.utility.Prefs;
import com.bellalia.utility.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppNotification implements Parcelable {

    /**
     * Factory Android uses to rebuild instances from a Parcel; it hands off to the Parcel
     * constructor, which owns the field read order.
     */
    public static final Creator<AppNotification> CREATOR = new Creator<AppNotification>() {
        @Override
        public AppNotification createFromParcel(Parcel in) {
            return new AppNotification(in);
        }

        @Override
        public AppNotification[] newArray(int size) {
            return new AppNotification[size];
        }
    };
    private static final String TAG = AppNotification.class.getSimpleName();
    /**
     * Formatter helper used by getTime and getDate; it is not written to the Parcel, so both
     * constructors fetch the instance again.
     */
    private DateUtils dateUtils;
    /**
     * Job type and flag are kept as text and parsed to int by their getters on every read.
     */
    private String job_type,
            start_time,
            flag;
    /**
     * The only field held as a number; removeFromDatabase uses it, as text, to pick the row to
     * delete.
     */
    private int job_id;
    /**
     * accept_button, arrived_at and is_available hold numeric codes as text; the others are
     * display strings whose getters may pass a placeholder to Utils.assign.
     */
    private String start_address,
            accept_button,
            end_time,
            end_address,
            message,
            cust_name,
            pick_name,
            createdTimeStamp,
            arrived_at,
            is_available;
    /**
     * Validity timer as text, read back through getTimer as a long.
     */
    private String timer;
    /**
     * isAnimate and isTimerRunning travel through the Parcel but are never written to preferences.
     */
    private boolean isAnimate;
    private boolean isTimerRunning;
    /**
     * vertical "1" makes isTaxiTask true; getAdditionalFields turns a null additionalFields into
     * an empty string.
     */
    private String additionalFields, battery_usage, vertical;

    /**
     * Empty instance filled through setters, as fromSharedPreferences does.
     */
    public AppNotification() {
        dateUtils = DateUtils.getInstance();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side only shifts every later value. Booleans arrive as a byte, and any
     * nonzero byte reads as true.
     */
    protected AppNotification(Parcel in) {
        dateUtils = DateUtils.getInstance();
        job_type = in.readString();
        start_time = in.readString();
        flag = in.readString();
        job_id = in.readInt();
        start_address = in.readString();
        accept_button = in.readString();
        end_time = in.readString();
        end_address = in.readString();
        message = in.readString();
        cust_name = in.readString();
        pick_name = in.readString();
        createdTimeStamp = in.readString();
        arrived_at = in.readString();
        is_available = in.readString();
        timer = in.readString();
        isAnimate = in.readByte() != 0;
        isTimerRunning = in.readByte() != 0;
        additionalFields = in.readString();
        battery_usage = in.readString();
        vertical = in.readString();
    }

    /**
     * Rebuilds the notification held in preferences, returning null only when context is null.
     * Numeric keys are read with getInt or getLong and turned into text with + "" so the string
     * setters accept them; for example a stored accept code 2 becomes "2". Missing keys fall back
     * to defaults, with is_available defaulting to 1 and vertical to "0". The availability flag is
     * not read here; isAvailableInPrefs reports it.
     */
    public static AppNotification fromSharedPreferences(Context context) {
        AppNotification notification = null;
        if (context != null) {
            notification = new AppNotification();
            notification.setJob_type(Prefs.with(context).getInt("tookan_notification_job_type", TaskType.NONE.value) + "");
            notification.setStart_time(Prefs.with(context).getString("tookan_notification_start_time", ""));
            notification.setFlag("" + Prefs.with(context).getInt("tookan_notification_flag", 0));
            notification.setJob_id(Prefs.with(context).getInt("tookan_notification_job_id", 0));
            notification.setStart_address(Prefs.with(context).getString("tookan_notification_start_address", ""));
            notification.setAccept_button(Prefs.with(context).getInt("tookan_notification_accept_button", 0) + "");
            notification.setEnd_time(Prefs.with(context).getString("tookan_notification_end_time", ""));
            notification.setEnd_address(Prefs.with(context).getString("tookan_notification_end_address", ""));
            notification.setMessage(Prefs.with(context).getString("tookan_notification_message", ""));
            notification.setCust_name(Prefs.with(context).getString("tookan_customer_name", ""));
            notification.setPick_name(Prefs.with(context).getString("tookan_pick_name", ""));
            notification.setTimeStamp(Prefs.with(context).getString("tookan_notification_created_time_stamp", ""));
            notification.setArrived_at(Prefs.with(context).getLong("tookan_notification_arrived_time_stamp", 0) + "");
            notification.setIs_available(Prefs.with(context).getInt("tookan_notification_is_available", 1) + "");
            notification.setTimer(Prefs.with(context).getLong("tookan_notification_validity_timer", 0) + "");
            notification.setVertical(Prefs.with(context).getString("vertical", "0"));
            notification.setAdditionalFields(Prefs.with(context).getString("tookan_notification_additional_fields", "") + "");
        }
        return notification;
    }

    /**
     * Clears the slot by writing blank or zero values under every key fromSharedPreferences reads,
     * and sets the availability flag to false. Keys are overwritten rather than removed, so a
     * later fromSharedPreferences gets these values instead of its own defaults, for example
     * is_available comes back as 0, not 1.
     */
    public static void resetNotification(Context context) {
        if (context != null) {
            Prefs.with(context).save("tookan_notification_available", false);
            Prefs.with(context).save("tookan_notification_job_type", TaskType.NONE.value);
            Prefs.with(context).save("tookan_notification_start_time", "");
            Prefs.with(context).save("tookan_notification_flag", 0);
            Prefs.with(context).save("tookan_notification_job_id", 0);
            Prefs.with(context).save("tookan_notification_start_address", "");
            Prefs.with(context).save("tookan_notification_accept_button", 0);
            Prefs.with(context).save("tookan_notification_end_time", "");
            Prefs.with(context).save("tookan_notification_end_address", "");
            Prefs.with(context).save("tookan_notification_message", "");
            Prefs.with(context).save("tookan_customer_name", "");
            Prefs.with(context).save("tookan_pick_name", "");
            Prefs.with(context).save("tookan_notification_created_time_stamp", "");
            // The 0l literals select the long overload of save, matching the getLong reads of
            // these keys.
            Prefs.with(context).save("tookan_notification_arrived_time_stamp", 0l);
            Prefs.with(context).save("tookan_notification_is_available", 0);
            Prefs.with(context).save("tookan_notification_validity_timer", 0l);
            Prefs.with(context).save("vertical", "0");
            Prefs.with(context).save("tookan_notification_additional_fields", "");
        }
    }

    /**
     * True when either store holds a notification; because || short-circuits, the database is
     * queried only when the preference flag is false.
     */
    public static boolean isAvailable(Context context) {
        return isAvailableInPrefs(context) || isAvailableInDatabase(context);
    }

    /**
     * Loads every stored notification only to test whether the list is empty.
     */
    public static boolean isAvailableInDatabase(Context context) {
        return !new NotificationOperations(context).getAllNotifications().isEmpty();
    }

    public static boolean isAvailableInPrefs(Context context) {
        return Prefs.with(context).getBoolean("tookan_notification_available", false);
    }

    /**
     * Writes every field to the preference slot, going through getters for numeric values so they
     * are stored as int or long to match the getInt and getLong reads in fromSharedPreferences.
     * Job type is stored as its TaskType value. Nothing is written for a null context.
     */
    public void saveToSharedPreferences(Context context) {
        if (context != null) {
            Prefs.with(context).save("tookan_notification_job_type", this.getJob_type().value);
            Prefs.with(context).save("tookan_notification_start_time", this.start_time);
            Prefs.with(context).save("tookan_notification_flag", this.getFlag());
            Prefs.with(context).save("tookan_notification_job_id", this.getJob_id());
            Prefs.with(context).save("tookan_notification_start_address", this.start_address);
            Prefs.with(context).save("tookan_notification_accept_button", this.getAccept_button());
            Prefs.with(context).save("tookan_notification_end_time", this.end_time);
            Prefs.with(context).save("tookan_notification_end_address", this.end_address);
            Prefs.with(context).save("tookan_notification_message", this.message);
            Prefs.with(context).save("tookan_customer_name", this.cust_name);
            Prefs.with(context).save("tookan_pick_name", this.pick_name);
            Prefs.with(context).save("tookan_notification_created_time_stamp", this.createdTimeStamp);
            Prefs.with(context).save("tookan_notification_arrived_time_stamp", this.getArrived_at());
            Prefs.with(context).save("tookan_notification_is_available", this.getIs_available());
            Prefs.with(context).save("tookan_notification_validity_timer", this.getTimer());
            Prefs.with(context).save("vertical", this.vertical);
            Prefs.with(context).save("tookan_notification_additional_fields", this.getAdditionalFields());
            // Written after all the fields; isAvailableInPrefs reads this flag alone.
            Prefs.with(context).save("tookan_notification_available", true);

        }
    }

    public String getAdditionalFields() {
        return additionalFields != null ? additionalFields : "";
    }

    public void setAdditionalFields(String additionalFields) {
        this.additionalFields = additionalFields;
    }

    public void setTimer(String timer) {
        this.timer = timer;
    }

    public long getTimer() {
        return Utils.toLong(timer);
    }

    public String getTimeStamp() {
        return createdTimeStamp;
    }

    public int getIs_available() {
        return Utils.toInt(is_available);
    }

    public void setIs_available(String is_available) {
        this.is_available = is_available;
    }

    /**
     * Maps the stored text to a TaskType on each call; the address, time, date and validity
     * switches below all branch on this result.
     */
    public TaskType getJob_type() {
        return TaskType.getTaskByValue(Utils.toInt(job_type));
    }

    public void setJob_type(String job_type) {
        this.job_type = job_type;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public int getFlag() {
        return Utils.toInt(flag);
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public int getJob_id() {
        return job_id;
    }

    public void setJob_id(int job_id) {
        this.job_id = job_id;
    }

    public String getStart_address() {
        return Utils.assign(start_address, "No address specified");
    }

    public void setStart_address(String start_address) {
        this.start_address = start_address;
    }

    public int getAccept_button() {
        return Utils.toInt(accept_button);
    }

    public void setAccept_button(String accept_button) {
        this.accept_button = accept_button;
    }

    public String getEnd_time() {
        return Utils.assign(end_time);
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getEnd_address() {
        return Utils.assign(end_address, "No address specified");
    }

    public void setEnd_address(String end_address) {
        this.end_address = end_address;
    }

    public String getMessage() {
        return Utils.assign(message, "Tookan Notification");
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getArrived_at() {
        return Utils.toLong(arrived_at);
    }

    public void setArrived_at(String arrived_at) {
        this.arrived_at = arrived_at;
    }

    /**
     * Returns epoch milliseconds for the scheduled time the notification is measured against: the
     * start time for a pick-up, the end time for every other type, NONE included, through the
     * default branch.
     */
    public long getValidityTimeStamp() {
        long timeStamp;
        switch (getJob_type()) {
            case PICK_UP:
                timeStamp = getValidityTimeStamp(this.start_time);
                break;
            case DELIVERY:
            case APPOINTMENT:
            case MOBILE_WORKFORCE:
            default:
                timeStamp = getValidityTimeStamp(this.end_time);
                break;
        }
        return timeStamp;
    }

    // Falls back to the current time when the date cannot be parsed
    private long getValidityTimeStamp(String time) {
        Date date;
        try {
            // A new SimpleDateFormat per call uses the default time zone and locale; parse(String)
            // reads from the start and may leave trailing text, so a value ending in seconds still
            // parses, with the seconds dropped.
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time);
        } catch (ParseException e) {
            date = new Date();
            e.printStackTrace();
        }
        return date.getTime();
    }

    /**
     * Unlike getAddress, gives null for NONE instead of the end address; pick-ups use the start
     * address and the other types the end address.
     */
    public String getTaskAddress() {
        String address;
        switch (getJob_type()) {
            case PICK_UP:
                address = this.start_address;
                break;
            case NONE:
                address = null;
                break;
            case DELIVERY:
            case APPOINTMENT:
            case MOBILE_WORKFORCE:
            default:
                address = this.end_address;
                break;
        }
        return address;
    }

    /**
     * Builds the shown time: a pick-up shows the start time, a delivery the end time, and
     * appointment or workforce tasks a range such as "09:00 AM - 11:30 AM". NONE and any unlisted
     * type give null.
     */
    public String getTime() {
        String time;
        switch (getJob_type()) {
            case PICK_UP:
                time = getStartTime();
                break;
            case DELIVERY:
                time = getEndTime();
                break;
            case APPOINTMENT:
            case MOBILE_WORKFORCE:
                time = getStartTime() + " - " + getEndTime();
                break;
            case NONE:
            default:
                time = null;
                break;
        }
        return time;
    }

    public String getStartTime() {
        return getTime(this.start_time);
    }

    public String getEndTime() {
        return getTime(this.end_time);
    }

    /**
     * Converts stored text in the "yyyy-MM-dd HH:mm:ss" pattern to a 12-hour clock, so a time of
     * 14:05:00 is rendered as 02:05 PM; the raw value is passed through Utils.assign first.
     */
    private String getTime(String time) {
        Log.e(TAG, "getTime: " + time);
        return dateUtils.parseDateAs(Utils.assign(time), "yyyy-MM-dd HH:mm:ss", "hh:mm aa");
    }

    /**
     * Chooses the source field the same way as getValidityTimeStamp: start time for pick-ups, end
     * time otherwise.
     */
    public String getDate() {
        String date;
        switch (getJob_type()) {
            case PICK_UP:
                date = getDate(this.start_time);
                break;
            case DELIVERY:
            case APPOINTMENT:
            case MOBILE_WORKFORCE:
            default:
                date = getDate(this.end_time);
                break;
        }
        return date;
    }

    /**
     * Same source pattern as getTime, but the output shows day, abbreviated month and year.
     */
    private String getDate(String time) {
        Log.e(TAG, "getDate: " + time);
        return dateUtils.parseDateAs(Utils.assign(time), "yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy");
    }

    /**
     * Gives Utils.assign a placeholder for the name, then capitalises each word of the result.
     */
    public String getCust_name() {
        return Utils.capitaliseWords(Utils.assign(cust_name, "No-Recipient"));
    }

    public void setCust_name(String cust_name) {
        this.cust_name = cust_name;
    }

    public String getPick_name() {
        return Utils.capitaliseWords(Utils.assign(pick_name, "No-Recipient"));
    }

    public void setPick_name(String pick_name) {
        this.pick_name = pick_name;
    }

    /**
     * Unlike getTaskAddress, NONE reaches the default branch here and gets the end address.
     */
    public String getAddress() {
        String address;
        switch (getJob_type()) {
            case PICK_UP:
                address = this.start_address;
                break;
            case DELIVERY:
            case APPOINTMENT:
            case MOBILE_WORKFORCE:
            default:
                address = this.end_address;
                break;
        }
        return address;
    }

    public boolean isAnimate() {
        return isAnimate;
    }

    public void setAnimate(boolean animate) {
        isAnimate = animate;
    }

    public void setTimeStamp(String createdTimeStamp) {
        this.createdTimeStamp = createdTimeStamp;
    }

    /**
     * Zero because the Parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must mirror the Parcel constructor field by field. dateUtils is not written; the constructor
     * fetches it again. writeString accepts null, so unset fields come back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(job_type);
        dest.writeString(start_time);
        dest.writeString(flag);
        dest.writeInt(job_id);
        dest.writeString(start_address);
        dest.writeString(accept_button);
        dest.writeString(end_time);
        dest.writeString(end_address);
        dest.writeString(message);
        dest.writeString(cust_name);
        dest.writeString(pick_name);
        dest.writeString(createdTimeStamp);
        dest.writeString(arrived_at);
        dest.writeString(is_available);
        dest.writeString(timer);
        dest.writeByte((byte) (isAnimate ? 1 : 0));
        dest.writeByte((byte) (isTimerRunning ? 1 : 0));
        dest.writeString(additionalFields);
        dest.writeString(battery_usage);
        dest.writeString(vertical);
    }

    /**
     * Delegates the whole object to NotificationOperations; the preference slot is left as it is.
     */
    public void saveToDatabase(Context context) {
        new NotificationOperations(context).saveNotification(this);
    }

    /**
     * Deletes by job id as text, then refreshes the badge only when the context is HomeActivity,
     * so the count reflects the removal; other contexts skip the refresh.
     */
    public void removeFromDatabase(Context context) {
        if (context != null) {
            new NotificationOperations(context).deleteNotifications("" + job_id);
            if (context instanceof HomeActivity) {
                ((HomeActivity) context).manageNotificationBadge();
            }
        }
    }

    public boolean isTimerRunning() {
        return isTimerRunning;
    }

    public void setTimerRunning(boolean timerRunning) {
        isTimerRunning = timerRunning;
    }

    /**
     * True only for a pick-up whose end address, once trimmed, is not empty.
     */
    public boolean hasDelivery() {
        return this.getJob_type() == TaskType.PICK_UP && !Utils.assign(this.end_address).trim().isEmpty();
    }

    /**
     * accept_button code 2 moves to STARTED; 0, 1 and any other value move to ACCEPTED.
     */
    public int getNextPositiveStatus() {
        switch (Utils.toInt(accept_button)) {
            case 0:
            case 1:
            default:
                return TaskStatus.ACCEPTED.value;
            case 2:
                return TaskStatus.STARTED.value;
        }
    }

    /**
     * Label for the current code: 0 gives the ACKNOWLEDGED text, 1 the ACCEPTED text and 2 the
     * STARTED text, and any other value falls back to ACKNOWLEDGED.
     */
    public String getPositiveButtonText(Context context) {
        String text;
        switch (Utils.toInt(accept_button)) {
            case 0:
                text = TaskStatus.ACKNOWLEDGED.getActive(context);
                break;
            case 1:
                text = TaskStatus.ACCEPTED.getActive(context);
                break;
            case 2:
                text = TaskStatus.STARTED.getActive(context);
                break;
            default:
                text = TaskStatus.ACKNOWLEDGED.getActive(context);
                break;
        }
        return text;
    }

    /**
     * Code 0 gives NONE, 1 gives DECLINED and 2 gives CANCELED; any other value also gives NONE.
     */
    public int getNextNegativeStatus() {
        int status;
        switch (Utils.toInt(accept_button)) {
            case 0:
                status = TaskStatus.NONE.value;
                break;
            case 1:
                status = TaskStatus.DECLINED.value;
                break;
            case 2:
                status = TaskStatus.CANCELED.value;
                break;
            default:
                status = TaskStatus.NONE.value;
                break;
        }
        return status;
    }

    /**
     * Code 2 shows the cancel label; every other code, including 0 where getNextNegativeStatus
     * gives NONE, shows the decline label.
     */
    public String getNegativeButtonText(Context context) {
        return Utils.toInt(accept_button) == 2 ?
                TaskStatus.CANCELED.getActive(context) :
                TaskStatus.DECLINED.getActive(context);
    }

    /**
     * True when both addresses are non-empty; unlike hasDelivery there is no trim, so an address
     * of only spaces still counts.
     */
    public boolean isMultiTask() {
        return !Utils.assign(this.start_address).isEmpty() && !Utils.assign(this.end_address).isEmpty();
    }

    /**
     * True when vertical is "1", ignoring case; null or the "0" default gives false.
     */
    public boolean isTaxiTask() {
        return vertical != null && vertical.equalsIgnoreCase("1");
    }

    public void setVertical(String vertical) {
        this.vertical = vertical;
    }

    /**
     * Parses battery_usage, which this class fills only from a Parcel.
     */
    public int getBattery_usage() {
        return Utils.toInt(battery_usage);
    }
}
