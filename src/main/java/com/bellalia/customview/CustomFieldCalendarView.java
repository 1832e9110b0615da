/*
 * Shows one date or date-time custom field of the current task and saves the user's choice. render
 * fills in the label and value and parses the stored text into year, month, day, hour and minute.
 * It then either locks the field or makes the row open a date picker. onDateSet saves a date-only
 * value or chains to a time picker, and onTimeSet checks the result and saves it. Saving goes to
 * the server, or, when caching is required, straight to the local Realm copy of the task. The
 * row's click listener is removed during a save and put back afterwards.
 */
package com.bellalia.customview;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.appdata.UIManager;
import com.bellalia.database.RealmOperations;
import com.bellalia.fragment.picker.DatePickerFragment;
import com.bellalia.fragment.picker.TimePickerFragment;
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

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class CustomFieldCalendarView implements CustomField.Listener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private final String TAG = CustomFieldCalendarView.class.getSimpleName();
    private ImageView imgLock;
    private ProgressBar vProgress;
    private View view;
    private TextView tvCustomFieldLabel, tvCustomFieldValue;
    private RelativeLayout rootCustomFieldCalendar;
    private CustomField customField;
    private TaskActivity activity;
    /**
     * Save state returned by getStatus: null until a server save starts, then UPDATING, SUCCESSFUL
     * or FAILED.
     */
    private Constants.ActionEvent event;
    private Task task;
    /**
     * Last saved text, as m/d/yyyy or m/d/yyyy plus a time. A new choice equal to it is not saved,
     * and a rejected choice puts the label back to it.
     */
    private String currentDate = "";
    /**
     * Parsed or picked parts of the value. month is 0-based as in Calendar, so March is 2. Zero
     * means not set, which leaves the pickers without a preset.
     */
    private int year = 0, month = 0, day = 0, hour = 0, minute = 0;

    public CustomFieldCalendarView(Context context) {
        // The context must be a TaskActivity; any other context makes this cast throw.
        activity = (TaskActivity) context;
        if (activity != null) {
            task = activity.getCurrentTask();
            // Inflated without a parent; render returns this view for the caller to place.
            view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_custom_field_calendar, null);

            imgLock = (ImageView) view.findViewById(R.id.imgLock);

            vProgress = (ProgressBar) view.findViewById(R.id.vProgress);

            rootCustomFieldCalendar = (RelativeLayout) view.findViewById(R.id.rootCustomFieldCalendar);
            tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
            tvCustomFieldLabel.setTypeface(Font.getMedium(activity));
            tvCustomFieldValue = (TextView) view.findViewById(R.id.tvCustomFieldValue);
            tvCustomFieldValue.setTypeface(Font.getRegular(activity));
        }
    }

    /**
     * A fresh listener is built each time one is attached. After a save, the reattached row
     * therefore opens a picker that reads the current customField and stored parts.
     */
    private View.OnClickListener getListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideSoftKeyboard(activity, tvCustomFieldLabel);

                DatePickerFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.setListener(CustomFieldCalendarView.this);
                long taskTime = activity.getCurrentTask().getOnlyDateOfTask().getTime();
                // Date limits come from the task's date for the Date-* types and from the device
                // clock for the Datetime-* types. Types not listed, such as Date-Time, get no
                // limits.
                switch (customField.getData_type()) {
                    case "Date-Today":
                        datePickerFragment.setMinDate(taskTime);
                        datePickerFragment.setMaxDate(taskTime);
                        break;

                    case "Date-Future":
                        datePickerFragment.setMinDate(taskTime);
                        break;

                    case "Date-Past":
                        // 86340000 ms is 23 hours 59 minutes, so the maximum stops one minute
                        // short of a full day past the task time.
                        datePickerFragment.setMaxDate(taskTime + 86340000);
                        break;

                    case "Datetime-Future":
                        datePickerFragment.setMinDate(System.currentTimeMillis());
                        break;

                    case "Datetime-Past":
                        // Allows one minute of slack above the current time.
                        datePickerFragment.setMaxDate(System.currentTimeMillis() + 60000);
                        break;
                }

                // The picker is preset only when a date is stored (year and day above zero; month is
                // 0-based, so January is 0).
                if (year > 0 && month >= 0 && day > 0) {
                    datePickerFragment.setDay(day);
                    datePickerFragment.setMonth(month);
                    datePickerFragment.setYear(year);
                }

                datePickerFragment.show(activity.getSupportFragmentManager(), TAG);
            }
        };
    }

    public View render(CustomField instance) {
        customField = instance;
        customField.setListener(this);

        // The display name falls back to a generic string, and mandatory fields get a red asterisk
        // through HTML.
        String display = Utils.assign(customField.getDisplayName(), activity.getString(R.string.custom_fields_text));
        if (customField.isMandatory()) {
            display += " <font color=\"red\">*</font>";
        }
        tvCustomFieldLabel.setText(Utils.fromHtml(display));

        String data = Utils.assign(customField.getFleet_data(), customField.getData());
        tvCustomFieldValue.setText(data);
        currentDate = data;
        if (currentDate.contains("/")) {
            // Counts slashes by the drop in length when they are removed. For a value like 3/7/Y
            // with a four-digit year, that count is 2, so it parses as month 2 (0-based), day 7
            // and the year.
            int slashCount = currentDate.length() - currentDate.replaceAll("/", "").length();
            if (slashCount == 2) {
                String[] elaboratedDate = currentDate.split("/");
                month = Utils.toInt(elaboratedDate[0]) - 1;
                day = Utils.toInt(elaboratedDate[1]);
                year = Utils.toInt(elaboratedDate[2]);
            }
        }
        if (customField.getData_type().equals("Date-Time")) {
            if (currentDate.contains(":")) {
                try {
                    // The time comes from the second space-separated token, as h:mm. A missing
                    // token or part throws, the exception is swallowed, and hour and minute keep
                    // their old values. A time saved in 12-hour form ends in the AM or PM marker,
                    // so 12 AM is hour 0 and a PM hour gains 12.
                    String[] elaboratedTime = currentDate.split(" ")[1].split(":");
                    hour = Utils.toInt(elaboratedTime[0]);
                    minute = Utils.toInt(elaboratedTime[1]);
                    String[] amPm = DateFormatSymbols.getInstance(Locale.getDefault()).getAmPmStrings();
                    if (currentDate.endsWith(amPm[0]) || currentDate.endsWith(amPm[1])) {
                        // Worked values: 12:15 PM gives 12 % 12 + 12 = 12, 3:05 PM gives 15, and
                        // 12:40 AM gives 0.
                        hour = hour % 12 + (currentDate.endsWith(amPm[1]) ? 12 : 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        //Disable on read only field or non-editable task
        boolean disableListener = customField.isReadOnly() || !task.isEditable() ;
        if (disableListener) {
            // An empty locked field shows a dash. The lock icon marks the field as read-only, and
            // no click listener is set, so the picker can't open.
            if (Utils.assign(customField.getFleet_data(),customField.getData()).trim().isEmpty()) {
                tvCustomFieldValue.setText("-");
            }
            imgLock.setVisibility(View.VISIBLE);
        } else {
            rootCustomFieldCalendar.setOnClickListener(getListener());
        }
        return view;
    }

    /**
     * Callers detach the row's listener before calling this. No second picker can open until one
     * of the paths below attaches a new one.
     */
    private void performSaveAction(final String date) {
        // With caching on, the value is stored only locally and flagged for sync. Otherwise it is
        // posted to the server together with the task's job id and the device location.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            updateCfAndDb(date);
        } else {
            vProgress.setVisibility(View.VISIBLE);

            event = Constants.ActionEvent.UPDATING;

            MultipartParams params = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("custom_field_label", customField.getLabel())
                    .add("data", date)
                    .add("job_id", task.getJob_id())
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();

            RestClient.getApiInterface(activity).updateCustomFields(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    event = Constants.ActionEvent.SUCCESSFUL;
                    customField.setFleet_data(date);
                    customField.setNeedsUpdate(false);
                    vProgress.setVisibility(View.INVISIBLE);
                    rootCustomFieldCalendar.setOnClickListener(getListener());
                    // On success the field is updated in memory, and the task is written to Realm
                    // only if it already exists there.
                    RealmOperations.updateTaskIfExist(activity, task);
                    currentDate = date;
                }

                @Override
                public void failure(APIError error) {
                    // A failure whose status code calls for caching counts as a success and is
                    // saved locally for a later sync. Any other failure puts the label back to the
                    // last saved value.
                    if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                        event = Constants.ActionEvent.SUCCESSFUL;
                        updateCfAndDb(date);
                    } else {
                        event = Constants.ActionEvent.FAILED;
                        tvCustomFieldValue.setText(currentDate);
                    }

                    rootCustomFieldCalendar.setOnClickListener(getListener());
                    vProgress.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Local save path: marks the field for a later sync with a timestamp, clears needsUpdate,
     * persists the whole task and takes the value as the saved one.
     */
    private void updateCfAndDb(String data) {
        customField.setFleet_data(data);
        customField.setNeedsUpdate(false);
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        rootCustomFieldCalendar.setOnClickListener(getListener());
        RealmOperations.updateRealmDatabase(activity, task);
        currentDate = data;
    }

    /**
     * Meets the Listener contract with this object itself; the inflated row is what render
     * returns.
     */
    @Override
    public Object getView() {
        return this;
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return event;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The picked parts are stored first, so the time picker that follows and the Lollipop
        // check can see them.
        this.year = year;
        this.month = month;
        this.day = day;
        // Date-time types stop here and hand off to the time picker, and onTimeSet does the
        // saving. The hand-off happens only while the picker's view is still shown.
        switch (customField.getData_type()) {
            case "Date-Time":
            case "Datetime-Past":
            case "Datetime-Future":
                if (view.isShown()) {
                    showTimePicker();
                }
                return;
        }
        //date-future|date-today|date-past|date

        String dateSelected = (month + 1) + "/" + day + "/" + year;
        // On API 21 and 22 only, the date limits are checked again by hand. A rejected date falls
        // back to currentDate, which then matches below, so nothing is saved.
        if (UIManager.DEVICE_API_LEVEL == Build.VERSION_CODES.LOLLIPOP || UIManager.DEVICE_API_LEVEL == Build.VERSION_CODES.LOLLIPOP_MR1) {
            dateSelected = getSelectedDateInLollipopDevices();
        }

        Log.e(TAG, dateSelected);
        tvCustomFieldValue.setText(dateSelected);

        // A value equal to the saved text needs no save. Otherwise the row stops taking taps until
        // the save finishes.
        if (!dateSelected.equals(currentDate)) {
            rootCustomFieldCalendar.setOnClickListener(null);
            performSaveAction(dateSelected);
        }
    }

    /**
     * Each rule compares the year, then the month, then the day with the task date. For example,
     * with the task on month 5 day 10, Date-Past with month 5 day 11 passes the year and month
     * tests but fails the day test. The old value is kept and a snackbar is shown, while month 5
     * day 10 is accepted.
     */
    public String getSelectedDateInLollipopDevices() {
        Calendar taskDate = Calendar.getInstance();
        taskDate.setTime(activity.getCurrentTask().getOnlyDateOfTask());
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(year, month, day);
        String dateSelected = (month + 1) + "/" + day + "/" + year;
        boolean canAllow;
        switch (customField.getData_type()) {
            case "Date-Past":
                if (year >= taskDate.get(Calendar.YEAR)) {
                    if (year > taskDate.get(Calendar.YEAR) || month >= taskDate.get(Calendar.MONTH)) {
                        if (year > taskDate.get(Calendar.YEAR) || month > taskDate.get(Calendar.MONTH) || day > taskDate.get(Calendar.DAY_OF_MONTH)) {
                            dateSelected = currentDate;
                            Utils.snackBar(activity, "Please select past date", tvCustomFieldLabel, 0);
                        }
                    }
                }
                break;
            case "Date-Future":
                if (year <= taskDate.get(Calendar.YEAR)) {
                    if (year < taskDate.get(Calendar.YEAR) || month <= taskDate.get(Calendar.MONTH)) {
                        if (year < taskDate.get(Calendar.YEAR) || month < taskDate.get(Calendar.MONTH) || day < taskDate.get(Calendar.DAY_OF_MONTH)) {
                            dateSelected = currentDate;
                            Utils.snackBar(activity, "Please select future date", tvCustomFieldLabel, 0);
                        }
                    }
                }
                break;
            // Date-Today accepts only an exact match of year, month and day.
            case "Date-Today":
                canAllow = true;
                if (year != taskDate.get(Calendar.YEAR)) {
                    canAllow = false;
                } else if (month != taskDate.get(Calendar.MONTH)) {
                    canAllow = false;
                } else if (day != taskDate.get(Calendar.DAY_OF_MONTH)) {
                    canAllow = false;
                }
                if (!canAllow) {
                    dateSelected = currentDate;
                    Utils.snackBar(activity, "Please select today date", tvCustomFieldLabel, 0);
                }
                break;
        }
        return dateSelected;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int min) {
        // Stored before the checks, so even a rejected time replaces hour and minute, and these
        // then preset the next time picker.
        this.hour = hourOfDay;
        this.minute = min;

        boolean isRejected = false;
        Log.i("Hour", "==" + hourOfDay);
        Log.i("Hour", "==" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        Log.i("Data type", "==" + customField.getData_type());
        // The chosen date and time are compared with the device's current time. When isRejected ends
        // up true, the choice is rejected, the label reverts and nothing is saved.
        switch (customField.getData_type()) {
            // Example with the clock at 14:30 on the chosen day. 15:00 clears isRejected through
            // the hour test. 14:20 keeps it, and since the hour matches, 20 < 30 leaves it
            // rejected. 14:45 stays rejected after the first test, but 45 < 30 is false, so it is
            // accepted.
            case "Datetime-Future":
                isRejected = true;
                if (year > Calendar.getInstance().get(Calendar.YEAR) ||
                        month > Calendar.getInstance().get(Calendar.MONTH) ||
                        day > Calendar.getInstance().get(Calendar.DAY_OF_MONTH) ||
                        hour > Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                    isRejected = false;
                }
                if (hour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                    isRejected = isRejected && minute < Calendar.getInstance().get(Calendar.MINUTE);
                }
                if (isRejected) {
                    tvCustomFieldValue.setText(currentDate);
                    Utils.snackBar(activity, "Please select future date time", tvCustomFieldLabel, 0);
                    return;
                }
                break;
            // Mirrors the future rule with each comparison reversed. Within the current hour, a
            // minute above the current one is rejected and one at or below it is accepted.
            case "Datetime-Past":
                isRejected = true;
                if (year < Calendar.getInstance().get(Calendar.YEAR) ||
                        month < Calendar.getInstance().get(Calendar.MONTH) ||
                        day < Calendar.getInstance().get(Calendar.DAY_OF_MONTH) ||
                        hour < Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                    isRejected = false;
                }
                if (hour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                    isRejected = isRejected && minute > Calendar.getInstance().get(Calendar.MINUTE);
                }
                if (isRejected) {
                    tvCustomFieldValue.setText(currentDate);
                    Utils.snackBar(activity, "Please select past date time", tvCustomFieldLabel, 0);
                    return;
                }
                break;
        }

        // Saved as m/d/yyyy, a space, then the time text from DateUtils. render splits that on the
        // space and the colon.
        String timeSelected = DateUtils.getInstance().getTimeIn12Hours(hourOfDay, min);
        String dateSelected = (month + 1) + "/" + day + "/" + year;
        tvCustomFieldValue.setText(dateSelected + " " + timeSelected);
        Log.e(TAG, timeSelected);

        if (!(dateSelected + " " + timeSelected).equals(currentDate)) {
            rootCustomFieldCalendar.setOnClickListener(null);
            performSaveAction(dateSelected + " " + timeSelected);
        }
    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    public void showTimePicker() {
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        timePickerFragment.setListener(this);
        // The picker is preset only when both hour and minute are above zero. A stored time on the
        // hour, or any time in hour 0, opens without a preset.
        if (hour > 0 && minute > 0) {
            timePickerFragment.setHour(hour);
            timePickerFragment.setMinute(minute);
        }
        timePickerFragment.show(activity.getSupportFragmentManager(), TAG);
    }
}
